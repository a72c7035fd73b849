"""The language choice (ms-multiLang=1): multi.dat and the strings files it names, besides
lang.dat. Returns {file name: bytes}."""


def files(strings_file, table):
    return {}
