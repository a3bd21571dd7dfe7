/*
 * Injected by MainActivity at document start on the portal origin. When the user edits the page,
 * a trusted input or change event on a form field or on editable content, it posts "edited" to
 * the TorvonixPageActivity listener once, so that leaving the page asks first. It does nothing
 * else.
 */
(function () {
  if (typeof TorvonixPageActivity === 'undefined') return;
  var sent = false;
  function edited(event) {
    var target = event.target;
    if (sent || !event.isTrusted || !target) return;
    if (target.isContentEditable || /^(INPUT|TEXTAREA|SELECT)$/.test(target.tagName)) {
      sent = true;
      TorvonixPageActivity.postMessage('edited');
    }
  }
  document.addEventListener('input', edited, true);
  document.addEventListener('change', edited, true);
})();
