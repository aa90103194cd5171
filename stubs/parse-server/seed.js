// Local stand-in backend: seed rows for the Parse Server run here (countries and their operators).
// Saves only the rows that are missing.
const countries = [
  { isoCode2Letters: 'tn', isoCode3Letters: 'tun', isoCodeNumeric: '788', name_en: 'Tunisia' },
  { isoCode2Letters: 'dz', isoCode3Letters: 'dza', isoCodeNumeric: '012', name_en: 'Algeria' },
  { isoCode2Letters: 'fr', isoCode3Letters: 'fra', isoCodeNumeric: '250', name_en: 'France' },
];

function op(country, iso, name, mcc, mnc, prefix, suffix, digits) {
  const row = {
    countryName: country, countryIsoCode: iso, operatorName: name,
    mccMnc: String(mcc) + String(mnc).padStart(2, '0'), mcc: mcc, mnc: mnc,
    refillMethod: 'USSD', isWellConfigured: prefix !== null, numberOfSecretCodeDigits: digits,
  };
  if (prefix !== null) {
    row.refillCodePrefix = prefix;
    row.refillCodeSuffix = suffix;
  }
  return row;
}

const operators = [
  op('Tunisia', 'tn', 'Orange Tunisie', 605, 1, '*100*', '#', 14),
  op('Tunisia', 'tn', 'Tunisie Telecom', 605, 2, '*123*', '#', 14),
  op('Tunisia', 'tn', 'Ooredoo Tunisie', 605, 3, '*101*', '#', 14),
  op('Algeria', 'dz', 'Mobilis', 603, 1, null, null, 0),
  op('Algeria', 'dz', 'Djezzy', 603, 2, null, null, 0),
  op('Algeria', 'dz', 'Ooredoo Algérie', 603, 3, null, null, 0),
  op('France', 'fr', 'Orange France', 208, 1, null, null, 0),
  op('France', 'fr', 'SFR', 208, 10, null, null, 0),
  op('France', 'fr', 'Free Mobile', 208, 15, null, null, 0),
  op('France', 'fr', 'Bouygues Telecom', 208, 20, null, null, 0),
];

const master = { useMasterKey: true };

async function saveMissing(Parse, className, key, rows) {
  for (const row of rows) {
    const found = await new Parse.Query(className).equalTo(key, row[key]).first(master);
    if (!found) {
      await new Parse.Object(className).save(row, master);
    }
  }
}

module.exports = async function seed(Parse) {
  await saveMissing(Parse, 'Country', 'isoCode2Letters', countries);
  await saveMissing(Parse, 'Operator', 'mccMnc', operators);
};
