/*
 * Injected by DownloadController at document start on the portal origin. A click on an
 * <a download> whose href is a blob: URL, a script's click included, would reach the WebView's
 * download listener, which cannot read page-made blobs. This script takes such a download over:
 * it stops the click, reads the blob and sends it over the TorvonixFileSave bridge as JSON
 * messages, each carrying one random 32-hex-digit id: begin (name, type, size), then base64 chunks
 * of at most 24,576 bytes in order, then end. Each message waits for the app's reply to the one
 * before; a reply with ok false, or an abort, stops the transfer, and a read failure sends cancel.
 */
(function () {
  if (typeof TorvonixFileSave === 'undefined') return;
  var CHUNK_BYTES = 24576;
  // Reply handlers by download id.
  var waiting = {};

  TorvonixFileSave.onmessage = function (event) {
    var reply;
    try { reply = JSON.parse(event.data); } catch (error) { return; }
    if (reply && waiting[reply.id]) waiting[reply.id](reply);
  };

  function send(message) {
    TorvonixFileSave.postMessage(JSON.stringify(message));
  }

  function newId() {
    var bytes = crypto.getRandomValues(new Uint8Array(16));
    var id = '';
    for (var i = 0; i < bytes.length; i++) id += (bytes[i] + 0x100).toString(16).slice(1);
    return id;
  }

  function base64(bytes) {
    var text = '';
    for (var i = 0; i < bytes.length; i += 0x2000) {
      text += String.fromCharCode.apply(null, bytes.subarray(i, i + 0x2000));
    }
    return btoa(text);
  }

  function transfer(blob, name) {
    var id = newId();
    var offset = 0;
    function sendChunk() {
      if (offset >= blob.size) {
        send({id: id, op: 'end'});
        return;
      }
      blob.slice(offset, offset + CHUNK_BYTES).arrayBuffer().then(function (buffer) {
        var bytes = new Uint8Array(buffer);
        send({id: id, op: 'chunk', offset: offset, data: base64(bytes)});
        offset += bytes.length;
      }, function () {
        delete waiting[id];
        send({id: id, op: 'cancel'});
      });
    }
    waiting[id] = function (reply) {
      if (!reply.ok || reply.op === 'abort' || reply.op === 'end') delete waiting[id];
      else sendChunk();
    };
    send({id: id, op: 'begin', name: name, mime: blob.type, size: blob.size});
  }

  // Returns true when the anchor's download is taken over. fetch resolves the blob URL at once,
  // so a page that revokes it right after the click still hands its blob over.
  function takeOver(anchor) {
    if (!anchor || !anchor.hasAttribute('download') || anchor.protocol !== 'blob:') return false;
    var name = anchor.download;
    fetch(anchor.href).then(function (response) { return response.blob(); })
        .then(function (blob) { transfer(blob, name); }, function () {});
    return true;
  }

  document.addEventListener('click', function (event) {
    var anchor = event.target && event.target.closest ? event.target.closest('a') : null;
    if (takeOver(anchor)) event.preventDefault();
  }, true);

  // A script's click on an anchor that is not in the document reaches no listener.
  var click = HTMLAnchorElement.prototype.click;
  HTMLAnchorElement.prototype.click = function () {
    if (!takeOver(this)) click.call(this);
  };
})();
