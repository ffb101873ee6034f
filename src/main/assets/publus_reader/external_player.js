// Hands the media of the types in _PUBLUS_READER.mediaTypes ('audio', 'video') to the app's
// external player: the page does not play them itself, and each play, pause and seek goes out as a
// JSON message {type, playId, src, time}, which the renderer delivers to the app.
(function () {
  var reader = _PUBLUS_READER;
  var nextId = 0;
  reader.send = function (message) {
    window.postMessage(JSON.stringify(message), '*');
  };
  function hand(media) {
    if (reader.mediaTypes.indexOf(media.tagName.toLowerCase()) < 0) return;
    var playId = String(nextId++);
    media.addEventListener('play', function () {
      media.pause();
      reader.send({type: 'play', playId: playId, src: media.currentSrc || media.src});
    });
    media.addEventListener('seeked', function () {
      reader.send({type: 'setCurrentTime', playId: playId, src: media.currentSrc || media.src, time: media.currentTime});
    });
    media.addEventListener('ended', function () {
      reader.send({type: 'pause', playId: playId, src: media.currentSrc || media.src});
    });
  }
  function start() {
    var media = document.querySelectorAll('audio, video');
    for (var i = 0; i < media.length; i++) hand(media[i]);
  }
  if (document.readyState === 'loading') {
    document.addEventListener('DOMContentLoaded', start);
  } else {
    start();
  }
})();
