// Slot ad selector served by the stand-in server: a plain selector that keeps its state and
// enabled ads but never picks an ad, so every slot stays empty.
var adSelector = (function () {
  var instance = null;
  function create() {
    var state = {}; var enabled = []; var shown = []; var notShown = [];
    return {
      setState: function (s) { try { state = JSON.parse(s); } catch (e) { state = {}; } },
      getState: function () { return state; },
      enableAd: function (id) { enabled.push(id); },
      getAdList: function () { return []; },
      getAd: function (req) { return undefined; },
      didShowAdForSlot: function (id, slot) { shown.push([id, slot]); },
      didNotShowAdForSlot: function (id, slot) { notShown.push([id, slot]); }
    };
  }
  return { getInstance: function () { if (instance === null) { instance = create(); } return instance; } };
})();
