/* Bridge from the app into the page: the app calls web2native.returnValue with a JSON string and
   the name of a page function, which receives the parsed value. */
var web2native = {
    returnValue: function (value, callbackName) {
        window[callbackName](JSON.parse(value));
    }
};
