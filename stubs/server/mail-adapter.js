// Stand-in for the mail service parse-server sends through (password reset, email verification):
// each mail is written as a JSON file {to, subject, text, date} into a folder, so a test can see it.
const fs = require('fs');
const path = require('path');

module.exports = function FolderMailAdapter(options) {
  const dir = options.dir;
  let n = 0;
  return {
    sendMail({ to, subject, text }) {
      fs.mkdirSync(dir, { recursive: true });
      const name = `${Date.now()}-${++n}-${String(to).replace(/[^\w.@-]/g, '_')}.json`;
      fs.writeFileSync(path.join(dir, name), JSON.stringify({ to, subject, text, date: new Date().toISOString() }, null, 2));
      return Promise.resolve();
    },
  };
};
