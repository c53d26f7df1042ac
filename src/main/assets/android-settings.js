// Adds the app's own settings tabs, once, to the weather page's settings panel; MainActivity opens
// SettingsActivity on the tab that a clicked link names.
(function () {
  var panel = document.getElementById('settings');
  if (!panel || document.getElementById('mt-android-settings')) return;
  var en = document.documentElement.lang === 'en';
  var block = document.createElement('div');
  block.id = 'mt-android-settings';
  [['loxone', 'Loxone', 'Loxone'], ['mqtt', 'MQTT', 'MQTT'], ['access', 'Доступ с ПК', 'PC access'], ['permissions', 'Разрешения', 'Permissions']].forEach(function (tab) {
    var link = document.createElement('a');
    link.href = 'zenvaria-settings:' + tab[0];
    link.textContent = en ? tab[2] : tab[1];
    block.appendChild(link);
  });
  panel.appendChild(block);
})();
