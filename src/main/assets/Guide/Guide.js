// "Don't show this again" of the gyroscope guides, kept per page through the browser's bridge
var dontShow = document.getElementById('dontShow');
dontShow.checked = privilegedBrowserInterface.getPreference('Show', 'true') === 'false';
dontShow.onchange = function () { privilegedBrowserInterface.setPreference('Show', dontShow.checked ? 'false' : 'true'); };
