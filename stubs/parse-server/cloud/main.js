// Stands in for the app's original cloud code (not available): what the app calls and what its Person queries expect.
const textFields = ['firstName', 'middleName', 'lastName', 'gender', 'familyBranch', 'relationToFamilyHead', 'maritalStatus',
  'parentsAddress', 'education', 'occupation', 'currentAddress', 'permanentAddress', 'bloodGroup'];
const permutations = a => a.length < 2 ? [a] : a.flatMap((x, i) => permutations(a.filter((_, j) => j !== i)).map(p => [x, ...p]));

Parse.Cloud.define('getPosts', () => new Parse.Query('Post').descending('startDate').find());

Parse.Cloud.define('setUserPassword', async ({ params }) => {
  const user = await new Parse.Query(Parse.User).equalTo('username', params.username).first({ useMasterKey: true });
  if (!user) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'No user ' + params.username);
  user.setPassword(params.password);
  user.set('phoneCountryCode', params.phoneCountryCode);
  await user.save(null, { useMasterKey: true });
  return 'ok';
});

// Text in lower case; keywords: education words without dots, plus occupation; searchHashes: the name parts run together in every order.
Parse.Cloud.beforeSave('Person', ({ object }) => {
  textFields.filter(f => typeof object.get(f) === 'string').forEach(f => object.set(f, object.get(f).toLowerCase()));
  const keywords = (object.get('education') || '').replace(/\./g, '').split(/\s+/).filter(w => w);
  if (object.get('occupation')) keywords.push(object.get('occupation'));
  object.set('keywords', keywords);
  const names = ['firstName', 'middleName', 'lastName'].map(f => object.get(f)).filter(n => n);
  object.set('searchHashes', [...new Set(permutations(names).map(p => p.join('').replace(/\s/g, '')))]);
});

// The Android SDK quotes search text as \Q...\E, which the Postgres adapter garbles: send it as an escaped literal instead.
Parse.Cloud.beforeFind('Person', ({ query }) => {
  const hashes = query._where.searchHashes;
  if (hashes && hashes.$regex) hashes.$regex = hashes.$regex.replace(/\\Q(.*?)\\E/g, (_, s) => s.replace(/[.*+?^${}()|[\]\\]/g, '\\$&'));
});
