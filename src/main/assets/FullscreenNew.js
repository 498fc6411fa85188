// Tells the browser when the page enters or leaves fullscreen, such as a video's fullscreen button
(function () {
    if (document.garsanixFullscreen) return;
    document.garsanixFullscreen = true;
    function onChange() {
        if (document.fullscreenElement || document.webkitFullscreenElement) browserInterface.enterFullScreen();
        else browserInterface.exitFullScreen();
    }
    document.addEventListener('fullscreenchange', onChange);
    document.addEventListener('webkitfullscreenchange', onChange);
})();
