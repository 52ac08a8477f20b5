// Stand-in for the Google web APIs the app calls (Places nearbysearch, details and autocomplete;
// Static Maps) and for the heartbeat's geo-IP lookup (returnGeoInfo). Paths mirror Google's, so
// the app only swaps the base URL. Data: places.json and geoip.json beside this file.
const zlib = require('zlib');
const express = require('express');
const PLACES = require('./places.json').places;
const GEOIP = require('./geoip.json').table;
const PAGE = 20, MAX_RESULTS = 60;

function metres(lat1, lng1, lat2, lng2) {
  const r = Math.PI / 180, a = Math.sin((lat2 - lat1) * r / 2) ** 2 +
    Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.sin((lng2 - lng1) * r / 2) ** 2;
  return 2 * 6371000 * Math.asin(Math.sqrt(a));
}

function parseLatLng(s) {
  const m = /^\s*(-?\d+(\.\d+)?)\s*,\s*(-?\d+(\.\d+)?)\s*$/.exec(s || '');
  return m ? { lat: +m[1], lng: +m[3] } : null;
}

// A solid-colour RGB PNG of w x h pixels.
function png(w, h, rgb) {
  const crcTable = [];
  for (let n = 0; n < 256; n++) {
    let c = n;
    for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
    crcTable[n] = c >>> 0;
  }
  const crc = (buf) => { let c = 0xffffffff; for (const b of buf) c = crcTable[(c ^ b) & 255] ^ (c >>> 8); return (c ^ 0xffffffff) >>> 0; };
  const chunk = (type, data) => {
    const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
    const td = Buffer.concat([Buffer.from(type), data]);
    const c = Buffer.alloc(4); c.writeUInt32BE(crc(td));
    return Buffer.concat([len, td, c]);
  };
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(w, 0); ihdr.writeUInt32BE(h, 4); ihdr[8] = 8; ihdr[9] = 2;
  const row = Buffer.alloc(1 + w * 3);
  for (let x = 0; x < w; x++) row.set(rgb, 1 + x * 3);
  const raw = Buffer.concat(Array(h).fill(row));
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}
const ICON = png(24, 24, [66, 133, 244]);

function base(req) { return `${req.protocol}://${req.get('host')}`; }

// A place as Google's search results give it.
function brief(p, req) {
  return { geometry: p.geometry, icon: `${base(req)}/maps/api/icon/${p.types[0]}.png`, name: p.name,
    place_id: p.place_id, reference: p.place_id, rating: p.rating, types: p.types, vicinity: p.vicinity };
}

function full(p, req) {
  const comps = [['locality', p.city], ['administrative_area_level_1', p.region], ['country', p.country], ['postal_code', p.postal_code]]
    .filter(c => c[1]).map(([t, v]) => ({ long_name: v, short_name: v, types: [t, 'political'] }));
  return Object.assign(brief(p, req), { address_components: comps, formatted_address: p.formatted_address,
    url: `${base(req)}/maps/place/${p.place_id}` });
}

const tokens = (o) => Buffer.from(JSON.stringify(o)).toString('base64url');
const untoken = (t) => { try { return JSON.parse(Buffer.from(t, 'base64url').toString()); } catch (e) { return null; } };

function nearby(q) {
  const invalid = { html_attributions: [], results: [], status: 'INVALID_REQUEST' };
  if (q.pagetoken) {
    const t = untoken(q.pagetoken);
    if (!t) return invalid;
    q = t;
  }
  const at = parseLatLng(q.location);
  const byDistance = q.rankby === 'distance';
  const radius = +q.radius;
  if (!at || (byDistance && q.radius) || (byDistance && !q.name && !q.keyword && !q.types && !q.type) ||
      (!byDistance && !(radius > 0 && radius <= 50000))) return invalid;
  const limit = byDistance ? 50000 : radius;
  const name = (q.name || '').toLowerCase(), kw = (q.keyword || '').toLowerCase();
  const types = (q.type || q.types || '').split('|').filter(Boolean);
  let list = PLACES.map(p => ({ p, d: metres(at.lat, at.lng, p.geometry.location.lat, p.geometry.location.lng) }))
    .filter(x => x.d <= limit)
    .filter(x => !name || x.p.name.toLowerCase().includes(name))
    .filter(x => !kw || (x.p.name + ' ' + x.p.vicinity + ' ' + x.p.types.join(' ')).toLowerCase().includes(kw))
    .filter(x => !types.length || types.some(t => x.p.types.includes(t)));
  list.sort(byDistance ? (a, b) => a.d - b.d : (a, b) => b.p.rating - a.p.rating || a.d - b.d);
  list = list.slice(0, MAX_RESULTS);
  const offset = q.offset || 0;
  const page = list.slice(offset, offset + PAGE);
  const out = { html_attributions: [], results: page.map(x => x.p), status: page.length ? 'OK' : 'ZERO_RESULTS' };
  if (offset + PAGE < list.length) out.next_page_token = tokens(Object.assign({}, q, { pagetoken: undefined, offset: offset + PAGE }));
  return out;
}

function autocomplete(q) {
  const input = (q.input || '').trim().toLowerCase();
  if (!input) return { predictions: [], status: 'INVALID_REQUEST' };
  const at = parseLatLng(q.location), radius = +q.radius;
  let list = PLACES.map(p => ({ p, d: at ? metres(at.lat, at.lng, p.geometry.location.lat, p.geometry.location.lng) : 0 }))
    .filter(x => (x.p.name + ', ' + x.p.vicinity).toLowerCase().includes(input))
    .filter(x => !(at && q.strictbounds !== undefined && radius > 0) || x.d <= radius);
  list.sort((a, b) => a.d - b.d);
  const predictions = list.slice(0, 5).map(({ p }) => {
    const description = `${p.name}, ${p.vicinity}`;
    const off = description.toLowerCase().indexOf(input);
    let o = 0;
    const terms = description.split(', ').map(v => { const t = { offset: o, value: v }; o += v.length + 2; return t; });
    return { description, place_id: p.place_id, reference: p.place_id, types: p.types, terms,
      matched_substrings: [{ offset: off, length: input.length }],
      structured_formatting: { main_text: p.name, secondary_text: p.vicinity } };
  });
  return { predictions, status: predictions.length ? 'OK' : 'ZERO_RESULTS' };
}

function geoInfo(req) {
  const ip = String(req.query.ip || (req.body && req.body.ip) || req.socket.remoteAddress || '').replace(/^::ffff:/, '');
  const row = GEOIP.find(r => r.ip === ip);
  return row ? Object.assign({ ip }, row) : null;
}

module.exports = function mount(app) {
  const cache = (res, s) => res.set('Cache-Control', `public, max-age=${s}`);
  app.get('/maps/api/place/nearbysearch/json', (req, res) => {
    const out = nearby(Object.assign({}, req.query));
    if (out.results) out.results = out.results.map(p => brief(p, req));
    cache(res, 300); res.json(out);
  });
  app.get('/maps/api/place/details/json', (req, res) => {
    const id = req.query.placeid || req.query.place_id;
    if (!id) return res.json({ html_attributions: [], status: 'INVALID_REQUEST' });
    const p = PLACES.find(x => x.place_id === id);
    cache(res, 300);
    res.json(p ? { html_attributions: [], result: full(p, req), status: 'OK' } : { html_attributions: [], status: 'NOT_FOUND' });
  });
  app.get('/maps/api/place/autocomplete/json', (req, res) => { cache(res, 300); res.json(autocomplete(req.query)); });
  app.get('/maps/api/staticmap', (req, res) => {
    const m = /^(\d+)x(\d+)$/.exec(req.query.size || '');
    const w = m ? Math.min(Math.max(+m[1], 1), 640) : 320, h = m ? Math.min(Math.max(+m[2], 1), 640) : 160;
    cache(res, 86400);
    res.type('image/png').send(png(w, h, [229, 227, 223]));
  });
  app.get('/maps/api/icon/:name', (req, res) => { cache(res, 86400); res.type('image/png').send(ICON); });
  app.all('/returnGeoInfo', express.json({ type: () => true }), (req, res) => {
    const row = geoInfo(req);
    if (!row) return res.status(404).json({ error: 'unknown address' });
    res.json(row);
  });
};
