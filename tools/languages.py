"""The language choice (ms-multiLang=1): multi.dat and the strings files it names, besides
lang.dat. Returns {file name: bytes}."""
import struct

# (label shown in the language menu, strings file read by Engine.loadConfig)
LANGUAGES = [('English', 'lang.dat'), ('Deutsch', 'lang_de.dat')]

GERMAN_LEVEL_NAMES = ['Frostwiese', 'Heiße Quellen', 'Klippenpfad', 'Drei Pfade', 'Dampfschlote',
                      'Schneegrat', 'Schilfmoor', 'Feuerschlucht', 'Letzter Gletscher']
GERMAN = {
    0: '0', 1: '', 2: 'Hauptmenü', 3: 'Level wählen', 4: 'Neues Spiel', 5: 'Wähle ein Level',
    6: 'Optionen', 7: 'Hilfe', 8: 'Mitwirkende', 9: 'Laden', 10: 'Beenden', 11: 'Pause',
    12: 'Weiter', 13: 'Level neu starten', 14: 'Ton einschalten?', 15: 'Dieses Level neu starten?',
    16: 'Zurück zum Hauptmenü?', 17: 'Ja', 18: 'Nein',
    19: 'Ein neues Spiel löscht\ndie erreichten Level.\nWeiter?',
    20: 'Das Spiel jetzt verlassen?', 21: 'Ton: an', 22: 'Ton: aus', 23: 'Vibration: an',
    24: 'Vibration: aus',
    25: 'Herd Trek\nVersion ^\n\nDie Reise dreier Freunde über das Eis.\n\n'
        'Entwurf, Code und Platzhalter-Grafik von den Herd-Trek-Entwicklern.\n\nDanke fürs Spielen!',
    26: 'Führe die Herde durch neun Länder. Mit den Pfeiltasten oder 2, 4, 6 und 8 läufst du. '
        'Feuer oder 5 ist die Aktion des Tiers, das du führst: Das Mammut zieht Steine, der Tiger '
        'schlägt zu, das Faultier zieht an Pflanzen. Lauf gegen einen Stein, um ihn zu schieben. '
        'Feuer blättert eine Sprechblase um. Ab dem vierten Land wechselt * das Tier, das du '
        'führst, und mit # schaust du dich auf der Karte um. Die linke Softtaste hält das Spiel '
        'an. Finde in jedem Land den verlorenen Freund, um es zu schaffen.',
    27: '', 28: '\n'.join(GERMAN_LEVEL_NAMES),
    29: 'Ein warmer Pelz für kalte Nächte.', 30: 'Scharfe Krallen für eisige Hänge.',
    31: 'Ein Glücksstein aus dem Fluss.', 32: 'Eine Muschel, ein Geschenk der Otter.',
    33: 'Eine Nuss für den Winter.',
    34: 'Auswahl kauft es', 35: 'Preis: ', 36: 'Kaufen?', 37: 'Nicht genug Münzen!',
    38: 'Bitte warten...', 39: 'Drücke eine Taste',
    40: 'Mammut', 41: 'Tiger', 42: 'Faultier', 43: 'Otter', 44: 'Eichhörnchen',
    45: 'Jetzt führt das Mammut.', 46: 'Jetzt führt der Tiger.', 47: 'Jetzt führt das Faultier.',
    48: 'Level geschafft!', 49: 'Level verloren!', 50: 'Ergebnis', 51: 'Zeit', 52: 'Bonus',
    53: 'Versuche', 54: 'Note',
    55: 'Unser kleiner Freund hat sich hier verlaufen. Suchen wir ihn!',
    56: 'Lauf gegen den grauen Stein, um ihn zu schieben. Feuer zieht den dunklen Stein. Bleib '
        'weg von den lila Stacheln und dem Schlamm.',
    57: 'Du hast mich gefunden! Danke!', 58: 'Hier drüben!',
    59: 'Spring vom gelben Feld über den Fluss.',
    60: 'Feuer schlägt zu. Schnell zweimal drücken lässt dich rennen. Vorsicht vor dem Nashorn, '
        'dem Feuer und den fallenden Steinen!',
    61: 'Nur das Faultier kommt über die Ranken.', 62: 'Drücke *, um den Anführer zu wechseln.',
    63: 'Schnell, das Eis schmilzt! Finde unseren Freund, bevor die Zeit abläuft.',
    64: 'Ein weiterer Freund wartet. Auf geht es!', 65: 'Das letzte Land. Bald sind wir zu Hause!',
    82: 'Das Eis liegt hinter uns. Die Herde hat endlich das grüne Tal gefunden.',
    83: 'Die Freunde rasten am warmen Fluss und erzählen von ihrer Reise.',
    84: 'Und ein kleines Eichhörnchen sucht noch immer seine Nuss. Ende!',
    85: 'Herd Trek (Testversion)', 86: 'Demo spielen', 87: 'Demo',
    88: 'Das volle Spiel hat neun Länder. Hol es dir jetzt!', 89: 'Holen',
    90: 'Die Demo hat die ersten drei Länder. Starten?',
    91: 'Diese Demo zeigt die ersten drei Länder von Herd Trek. Das volle Spiel hat neun, '
        'einen Laden und mehr Freunde zum Finden.',
    92: 'Vollversion holen', 93: 'Mehr Spiele',
    94: 'Weitere Spiele der Herd-Trek-Entwickler warten auf dich.',
}


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def files(strings_file, table):
    # Every string of lang.dat has its translation.
    assert set(GERMAN) == set(table), set(GERMAN) ^ set(table)
    multi = (struct.pack('>i', len(LANGUAGES)) + b''.join(utf(label) for label, _ in LANGUAGES)
             + b''.join(utf(name) for _, name in LANGUAGES))
    return {'multi.dat': multi, 'lang_de.dat': strings_file(GERMAN)}
