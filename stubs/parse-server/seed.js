// Sample data for the app, loaded through REST with the master key after start.sh: `node seed.js` wipes and reloads it all.
// Villages: "rampur" (RMP, 24 families: more than a page of 20 heads) and "sitapur" (STP, 5 families).
// Person values are lower case (the beforeSave): gender male/female; relationToFamilyHead self (the family head), wife, son,
// daughter, mother; maritalStatus married/unmarried/widow; familyId e.g. "rmp01"; heads of rmp02, rmp05, ... and wives of
// rmp01, rmp05, ... have photos. Users (phoneCountryCode "+91"; password = the uid the firebase stand-in derives from "+91"+phone):
// 9000000001 admin (isAdmin), head of stp01; 9000000002 head of rmp01; 9000000003 head of rmp02 with an old password
// ("legacy-password", so the sign-in upgrades it through setUserPassword); 9000000004 with no Person.
// 7 posts (app_home_posts_limit 5), config keys as the app reads them; the ids made are printed at the end.
// It also makes the classes Village, Post, Person with their permissions: anyone reads; signed-in users write Person; the rest master key only.
const crypto = require('crypto');
const zlib = require('zlib');

const server = 'http://127.0.0.1:1337/parse';
const headers = { 'X-Parse-Application-Id': 'parivaar', 'X-Parse-Master-Key': 'parivaarMasterKey' };

async function api(method, path, body, type = 'application/json') {
  const res = await fetch(server + path, { method, headers: { ...headers, 'Content-Type': type },
    body: body === undefined || Buffer.isBuffer(body) ? body : JSON.stringify(body) });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${path}: ${JSON.stringify(json)}`);
  return json;
}

// A 16x16 PNG of one colour.
function png(rgb) {
  const chunk = (type, data) => {
    const body = Buffer.concat([Buffer.from(type), data]);
    const length = Buffer.alloc(4), crc = Buffer.alloc(4);
    length.writeUInt32BE(data.length);
    crc.writeUInt32BE(zlib.crc32(body));
    return Buffer.concat([length, body, crc]);
  };
  const header = Buffer.from([0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0]);
  const row = Buffer.from([0, ...Array.from({ length: 48 }, (_, i) => rgb[i % 3])]);
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', header),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(16).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}

async function upload(name, rgb) {
  const { name: stored, url } = await api('POST', `/files/${name}.png`, png(rgb), 'image/png');
  return { __type: 'File', name: stored, url };
}

const str = names => Object.fromEntries(names.split(' ').map(n => [n, { type: 'String' }]));
const everyone = { '*': true };
const signedIn = { requiresAuthentication: true };
const clp = write => ({ find: everyone, count: everyone, get: everyone, create: write, update: write, delete: write, addField: {} });
const schemas = {
  Village: { fields: str('name shortCode'), classLevelPermissions: clp({}) },
  Post: { fields: { ...str('heading description type author web_url'), startDate: { type: 'Date' } }, classLevelPermissions: clp({}) },
  Person: {
    fields: {
      ...str('firstName middleName lastName gender familyId familyBranch relationToFamilyHead maritalStatus parentsAddress phone ' +
        'education occupation currentAddress permanentAddress bloodGroup'),
      dateOfBirth: { type: 'Date' }, village: { type: 'Pointer', targetClass: 'Village' }, photo: { type: 'File' },
      keywords: { type: 'Array' }, searchHashes: { type: 'Array' },
    },
    classLevelPermissions: clp(signedIn),
  },
};

const men = 'Ramesh Suresh Mahesh Dinesh Jignesh Paresh Naresh Hitesh Kamlesh Rajesh Nilesh Mukesh'.split(' ');
const women = 'Geeta Seema Rekha Meena Hema Kavita Neeta Sonal Jyoti Priya Asha Usha'.split(' ');
const surnames = 'Patel Shah Mehta Desai Joshi'.split(' ');
const educations = ['B.Com', 'B.Sc. Maths', '12th', 'B.E. Civil', 'M.B.B.S.', '10th'];
const occupations = ['Farmer', 'Business', 'Teacher', 'Doctor', 'Engineer'];
const bloodGroups = ['A+', 'B+', 'O+', 'O-', 'A-'];
const titles = list => ['All', ...list].map(title => ({ title }));
const born = (age, n) => ({ __type: 'Date', iso: new Date(Date.UTC(new Date().getFullYear() - age, n % 12, 1 + n % 27)).toISOString() });
const uid = phone => crypto.createHash('sha256').update('+91' + phone).digest('hex').slice(0, 28);

async function main() {
  for (const className of ['Person', 'Village', 'Post', '_User', '_Session']) {
    await api('DELETE', `/purge/${className}`).catch(() => {});
  }
  for (const [className, schema] of Object.entries(schemas)) {
    await api('DELETE', `/schemas/${className}`).catch(() => {});
    await api('POST', `/schemas/${className}`, { className, ...schema });
  }

  const villages = [['rampur', 'RMP', 24], ['sitapur', 'STP', 5]];
  for (const v of villages) v.push((await api('POST', '/classes/Village', { name: v[0], shortCode: v[1] })).objectId);
  const manPhoto = await upload('photo_man', [70, 110, 180]), womanPhoto = await upload('photo_woman', [200, 90, 140]);

  const phones = { stp01: '9000000001', rmp01: '9000000002', rmp02: '9000000003' };
  const people = [];
  let n = 0;
  for (const [name, code, families, villageId] of villages) {
    for (let f = 1; f <= families; f++, n++) {
      const familyId = `${code}${String(f).padStart(2, '0')}`.toLowerCase();
      const head = men[n % 12], lastName = surnames[n % 5];
      const common = { familyId, familyBranch: n % 2 ? 'Nana' : 'Mota', lastName, village: { __type: 'Pointer', className: 'Village', objectId: villageId },
        currentAddress: `${f} Main Road, ${name}`, permanentAddress: `${f} Old Street, ${code}` };
      const person = (firstName, middleName, gender, relationToFamilyHead, maritalStatus, age, extra = {}) => people.push({
        ...common, firstName, middleName, gender, relationToFamilyHead, maritalStatus, dateOfBirth: born(age, n + people.length),
        education: educations[(n + people.length) % 6], occupation: occupations[(n + people.length) % 5],
        bloodGroup: bloodGroups[(n + people.length) % 5], ...extra });
      person(head, men[(n + 5) % 12], 'Male', 'Self', 'Married', 35 + n % 30,
        { ...(phones[familyId] && { phone: phones[familyId] }), ...(n % 3 === 1 && { photo: manPhoto }) });
      person(women[n % 12], head, 'Female', 'Wife', 'Married', 32 + n % 30,
        { parentsAddress: `Parents' house, village ${n}`, ...(n % 4 === 0 && { photo: womanPhoto }) });
      if (n % 2 === 0) person(men[(n + 3) % 12], head, 'Male', 'Son', 'Unmarried', 3 + n % 20, { occupation: 'Student' });
      if (n % 3 === 0) person(women[(n + 4) % 12], head, 'Female', 'Daughter', 'Unmarried', 8 + n % 15);
      if (n % 4 === 1) person(women[(n + 7) % 12], men[(n + 8) % 12], 'Female', 'Mother', 'Widow', 66 + n % 20, { parentsAddress: 'Old village' });
    }
  }
  for (let i = 0; i < people.length; i += 50) {
    const requests = people.slice(i, i + 50).map(body => ({ method: 'POST', path: '/parse/classes/Person', body }));
    for (const r of await api('POST', '/batch', { requests })) if (r.error) throw new Error(JSON.stringify(r.error));
  }

  for (let i = 0; i < 7; i++) {
    await api('POST', '/classes/Post', { heading: `Community news ${i + 1}`, description: `What happened in the community, part ${i + 1}.`,
      type: i % 2 ? 'event' : 'news', author: 'Parivaar Samiti', web_url: `http://127.0.0.1:1337/posts/${i + 1}`,
      startDate: { __type: 'Date', iso: new Date(Date.now() - i * 2 * 86400000).toISOString() } });
  }

  const users = [['9000000001', uid('9000000001'), true], ['9000000002', uid('9000000002')], ['9000000003', 'legacy-password'], ['9000000004', uid('9000000004')]];
  for (const [username, password, isAdmin = false] of users) {
    await api('POST', '/users', { username, password, phoneCountryCode: '+91', isAdmin });
  }

  const params = {
    villageList: villages.map(([name, shortCode, , objectId]) => ({ objectId, name, shortCode })),
    educationList: ['B.Com', 'B.Sc', 'B.E.', 'M.B.B.S.', '12th', '10th'].map(title => ({ title, value: title })),
    ageGroupList: [['Children', 0, 12], ['Youth', 13, 25], ['Adults', 26, 59], ['Seniors', 60, 100]]
      .map(([title, min, max]) => ({ title, icon: `icon_age_${title.toLowerCase()}`, min, max })),
    occupationList: occupations.map(title => ({ title, value: title.toLowerCase(), icon: `icon_occupation_${title.toLowerCase()}` })),
    bloodGroupList: bloodGroups.map(title => ({ title, value: title.toLowerCase(), icon: `icon_blood_${title[0].toLowerCase()}${title[1] === '+' ? 'pos' : 'neg'}` })),
    searchFilter: {
      villages: titles(['Rampur', 'Sitapur']), genders: titles(['Male', 'Female']),
      relationToFamilyHead: titles(['Self', 'Wife', 'Son', 'Daughter', 'Father', 'Mother', 'Daughter-in-Law', 'Son-in-Law']),
      maritalStatus: titles(['Married', 'Unmarried', 'Widow']), education: titles(['B.Com', 'B.Sc', 'B.E.', 'M.B.B.S.', '12th', '10th']),
      occupations: titles([...occupations, 'Student']), bloodGroups: titles(['A+', 'A-', 'B+', 'B-', 'O+', 'O-', 'AB+', 'AB-']),
    },
    app_home_posts_limit: 5,
    minVersionSupported: 1.0,
    minVersionRecommended: 1.0,
    url_faq: 'http://127.0.0.1:1337/faq',
    url_privacy: 'http://127.0.0.1:1337/privacy',
    url_terms: 'http://127.0.0.1:1337/terms',
    en_app_credits: 'Made by the Parivaar Samiti volunteers',
    contact_us_whatsapp_number: '9000000009',
  };
  const icons = [...params.ageGroupList, ...params.occupationList, ...params.bloodGroupList].map(item => item.icon);
  for (const [i, icon] of icons.entries()) params[icon] = await upload(icon, [(60 + i * 53) % 256, (120 + i * 97) % 256, (180 + i * 151) % 256]);
  await api('PUT', '/config', { params });

  console.log(JSON.stringify({ villages: villages.map(([name, , heads, objectId]) => ({ objectId, name, heads })), people: people.length,
    users: users.map(([phone, password, isAdmin]) => ({ phone, password, isAdmin })) }));
}

main().catch(e => { console.error(e.message); process.exit(1); });
