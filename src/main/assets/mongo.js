[
  {
    "Name": "Test phone",
    "Number": "01055501234",
    "getSimCountryIso": "kr",
    "ContactList": ["010-5550-2345", "+82 10 5550 3456", "02-555-0123"],
    "CallLog": ["01055504567", "0082-10-5550-5678"]
  }
]
