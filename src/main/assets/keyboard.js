// Opens the browser's soft keyboard while a text input of the page has the focus
(function () {
    if (document.handleSoftKeyboard) return;
    function isTextInput(element) {
        if (!element) return false;
        if (element.isContentEditable || element.tagName === 'TEXTAREA') return true;
        return element.tagName === 'INPUT' && !/^(button|checkbox|color|file|hidden|image|radio|range|reset|submit)$/i.test(element.type);
    }
    document.handleSoftKeyboard = function (show) {
        if (show && isTextInput(document.activeElement)) browserInterface.showSoftKeyboard('WebView');
        else if (!show) browserInterface.hideSoftKeyboard('WebView');
    };
    document.addEventListener('focusin', function (event) {
        if (isTextInput(event.target)) browserInterface.showSoftKeyboard('WebView');
    }, true);
    document.addEventListener('focusout', function (event) {
        if (isTextInput(event.target)) browserInterface.hideSoftKeyboard('WebView');
    }, true);
})();
