/*
 * Builds the single HTML page a visitor loads from GET /, with AppStrings labels inlined as JSON.
 * The script keeps the visitor id in localStorage and the access key in sessionStorage, then polls
 * status every two seconds, first calling hello when it has no id. A 401 prompts for a key, and a
 * 404 drops the id so the next poll registers again. The file list reloads only when the visitor
 * turns allowed, and directory browsing keeps a stack of paths for going back.
 */
package com.teldalor.service.http.server

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import strings.AppStrings

/**
 * The page a link-share visitor opens: it registers, shows the verification code and the host's
 * answer, lists and downloads the given files, requests upload and uploads once allowed. A `key`
 * in the link's query is the access key; the page asks for one when the server refuses it.
 */
internal fun linkSharePage(): String {
    // The waiting, rejected and allowed keys match the state values of /api/status, and the
    // upload_ keys match its upload values, so the script looks labels up as T[s.state] and
    // T['upload_' + s.upload].
    val texts = buildJsonObject {
        put("title", AppStrings.link_share_page_title)
        put("code", AppStrings.ui_verification_code)
        put("waiting", AppStrings.ui_waiting_authorization)
        put("rejected", AppStrings.ui_rejected)
        put("allowed", AppStrings.link_share_page_files_shared_with_you)
        put("empty", AppStrings.ui_empty)
        put("back", AppStrings.ui_back)
        put("key", AppStrings.ui_enter_access_key)
        put("request", AppStrings.ui_request_upload)
        put("upload", AppStrings.link_share_page_upload)
        put("upload_none", AppStrings.ui_upload_not_allowed)
        put("upload_requested", AppStrings.link_share_page_upload_requested)
        put("upload_rejected", AppStrings.ui_upload_rejected)
        // Every upload value needs an entry; the allowed case gets no label because the upload
        // form appears instead.
        put("upload_allowed", "")
        // The script fills its %1$s with the saved name the server returns, while the code label's
        // %s gets the verification code.
        put("uploaded", AppStrings.link_share_page_uploaded_arg0)
    }
    // In this raw string, $texts inserts the JSON and a literal dollar sign must be written
    // ${'$'}. Download links carry id and key in the query because a plain link cannot send the X-
    // headers.
    return """<!doctype html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
<title></title></head>
<body style="font-family: sans-serif">
<h2 id="title"></h2>
<p id="code"></p>
<p id="state"></p>
<ul id="files"></ul>
<div id="uploadArea" hidden>
<p id="uploadState"></p>
<button id="request"></button>
<span id="uploadForm" hidden><input type="file" id="file"> <button id="upload"></button></span>
<p id="message"></p>
</div>
<script>
const T = $texts;
const el = (id) => document.getElementById(id);
let key = new URLSearchParams(location.search).get('key') || sessionStorage.getItem('key') || '';
let id = localStorage.getItem('visitor') || '';
let dirs = [];
let allowed = false;
document.title = el('title').textContent = T.title;
el('request').textContent = T.request;
el('upload').textContent = T.upload;

async function api(method, path, body) {
  const r = await fetch('/api/' + path, { method, body, headers: { 'X-Visitor-Id': id, 'X-Access-Key': key } });
  if (r.status === 401) {
    key = prompt(T.key) || '';
    sessionStorage.setItem('key', key);
    throw new Error('access key');
  }
  return r;
}

function query(path) {
  return 'id=' + encodeURIComponent(id) + '&key=' + encodeURIComponent(key) + '&path=' + encodeURIComponent(path);
}

async function list() {
  const path = dirs[dirs.length - 1];
  const r = await api('GET', 'files' + (path ? '?path=' + encodeURIComponent(path) : ''));
  if (!r.ok) return;
  const items = await r.json();
  const ul = el('files');
  ul.innerHTML = '';
  const row = (text, href, onclick) => {
    const li = document.createElement('li');
    const a = document.createElement('a');
    a.textContent = text;
    a.href = href || '#';
    if (onclick) a.onclick = (e) => { e.preventDefault(); onclick(); };
    else a.download = text;
    li.appendChild(a);
    ul.appendChild(li);
  };
  if (dirs.length) row('.. ' + T.back, null, () => { dirs.pop(); list(); });
  if (!items.length) ul.appendChild(document.createTextNode(T.empty));
  for (const f of items) {
    if (f.dir) row(f.name + '/', null, () => { dirs.push(f.path); list(); });
    else row(f.name, '/api/download?' + query(f.path));
  }
}

async function poll() {
  try {
    if (!id) {
      const hello = await (await api('POST', 'hello')).json();
      id = hello.id;
      localStorage.setItem('visitor', id);
    }
    const r = await api('GET', 'status');
    if (r.status === 404) { id = ''; allowed = false; return; }
    const s = await r.json();
    el('code').textContent = T.code.replace('%s', s.code);
    el('state').textContent = T[s.state];
    el('uploadArea').hidden = s.state !== 'allowed';
    el('uploadState').textContent = T['upload_' + s.upload];
    el('request').hidden = s.upload === 'allowed' || s.upload === 'requested';
    el('uploadForm').hidden = s.upload !== 'allowed';
    if (s.state === 'allowed' && !allowed) { dirs = []; list(); }
    if (s.state !== 'allowed') el('files').innerHTML = '';
    allowed = s.state === 'allowed';
  } catch (e) {
  } finally {
    setTimeout(poll, 2000);
  }
}

el('request').onclick = () => api('POST', 'upload/request').catch(() => {});
el('upload').onclick = async () => {
  const f = el('file').files[0];
  if (!f) return;
  const r = await api('POST', 'upload?name=' + encodeURIComponent(f.name), f);
  el('message').textContent = r.ok ? T.uploaded.replace('%1${'$'}s', (await r.json()).name) : T.upload_none;
};
poll();
</script>
</body></html>
"""
}
