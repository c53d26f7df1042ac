// One-time setup from a PC: trades the tablet's code for the controller key and a session, then
// reads and saves the MQTT settings through that session.
'use strict';
(function () {
  var en = document.documentElement.lang === 'en';
  var session = '';
  var flags = ['enabled', 'tls', 'commands', 'boot'];
  var texts = ['host', 'port', 'username', 'client_id', 'base', 'subscription'];
  function $(id) { return document.getElementById(id); }
  function say(ru, english) { $('message').textContent = en ? english : ru; }
  document.querySelectorAll('[data-ru]').forEach(function (node) { node.textContent = en ? node.dataset.en : node.dataset.ru; });

  // Every call carries the setup header, and every call after the code the session; a refusal
  // rejects with the server's message.
  function call(method, path, type, body) {
    var headers = { 'X-ZenvaRia-Setup': '1' };
    if (session) headers['X-ZenvaRia-Session'] = session;
    if (type) headers['Content-Type'] = type;
    return fetch(path, { method: method, headers: headers, body: body, cache: 'no-store' }).then(function (response) {
      return response.json().catch(function () { return {}; }).then(function (json) {
        if (!response.ok || json.ok === false) throw new Error(json.message || String(response.status));
        return json;
      });
    });
  }
  function fail(error) { $('message').textContent = error.message; }
  function locked() { session = ''; $('access').hidden = true; $('pairing').hidden = false; }

  $('pairing').addEventListener('submit', function (event) {
    event.preventDefault();
    call('POST', '/setup/key', 'text/plain;charset=UTF-8', $('code').value.trim()).then(function (json) {
      session = json.session;
      $('header').textContent = json.header;
      $('allowedIp').textContent = json.allowed_ip || '—';
      $('port').textContent = json.port;
      $('pairing').hidden = true;
      $('access').hidden = false;
      say('Код принят.', 'Code accepted.');
      return call('GET', '/setup/mqtt');
    }).then(function (json) {
      var form = $('mqtt').elements;
      flags.forEach(function (name) { form[name].checked = !!json[name]; });
      texts.forEach(function (name) { form[name].value = json[name]; });
      form.password.value = '';
      form.password_action.value = json.password_saved ? 'keep' : 'clear';
    }).catch(fail);
  });

  // A typed password replaces the saved one.
  $('mqtt').elements.password.addEventListener('input', function (event) {
    if (event.target.value) $('mqtt').elements.password_action.value = 'replace';
  });

  $('mqtt').addEventListener('submit', function (event) {
    event.preventDefault();
    var form = $('mqtt').elements;
    var body = new URLSearchParams();
    flags.forEach(function (name) { body.append(name, form[name].checked ? 'true' : 'false'); });
    texts.forEach(function (name) { body.append(name, form[name].value.trim()); });
    body.append('password', form.password_action.value === 'replace' ? form.password.value : '');
    body.append('password_action', form.password_action.value);
    call('POST', '/setup/mqtt', 'application/x-www-form-urlencoded;charset=UTF-8', body.toString()).then(function () {
      locked();
      say('Сохранено. Служба на планшете перезапускается; доступ закрыт.', 'Saved. The tablet restarts its service; access is closed.');
    }).catch(fail);
  });

  $('close').addEventListener('click', function () {
    call('POST', '/setup/close').then(function () {
      locked();
      say('Доступ закрыт.', 'Access closed.');
    }).catch(fail);
  });
})();
