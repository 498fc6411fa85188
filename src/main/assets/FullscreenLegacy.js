// Older WebViews show no fullscreen of their own: the page's fullscreen requests fill the view instead
(function () {
    if (document.toggleFullScreen) return;
    var element = null;
    var savedStyle = null;
    function enter(target) {
        element = target;
        savedStyle = target.getAttribute('style');
        target.setAttribute('style', 'position:fixed;left:0;top:0;width:100%;height:100%;z-index:2147483647;background:#000;');
        browserInterface.enterFullScreen();
    }
    function exit() {
        if (savedStyle === null) element.removeAttribute('style'); else element.setAttribute('style', savedStyle);
        element = null;
        browserInterface.exitFullScreen();
    }
    document.toggleFullScreen = function (target) {
        if (element) exit(); else if (target instanceof Element) enter(target);
    };
    Element.prototype.webkitRequestFullscreen = Element.prototype.requestFullscreen = function () { enter(this); };
    document.webkitExitFullscreen = document.exitFullscreen = function () { if (element) exit(); };
})();
