-- dbApp.db, built at build time (tools/aapt.sh) into the asset databases/dbApp.db that
-- SQLiteAssetHelper copies on first open.
-- descrizioni: description of each parameter (idDescr = idParam of the parameter files)
-- algoritmi:   how a parameter's values are read; tipo 1 = plain values, 2 = each value has a
--              description in the language file
-- valori:      the values of each algorithm with their labels, one to one
CREATE TABLE descrizioni (idDescr INTEGER PRIMARY KEY, testo TEXT NOT NULL);
CREATE TABLE algoritmi (idAlgoritmo INTEGER PRIMARY KEY, tipo INTEGER NOT NULL);
CREATE TABLE valori (idAlgoritmo INTEGER NOT NULL, valore INTEGER NOT NULL, label TEXT NOT NULL,
    PRIMARY KEY (idAlgoritmo, valore), UNIQUE (idAlgoritmo, label));

INSERT INTO descrizioni VALUES (4, 'Automatic closing time');
INSERT INTO descrizioni VALUES (5, 'Photocells during closing');
INSERT INTO descrizioni VALUES (6, 'Start input mode');
INSERT INTO descrizioni VALUES (12, 'Pre-flashing');
INSERT INTO descrizioni VALUES (183, 'Custom output 1');
INSERT INTO descrizioni VALUES (184, 'Custom output 2');

INSERT INTO algoritmi VALUES (1, 1);
INSERT INTO algoritmi VALUES (2, 1);
INSERT INTO algoritmi VALUES (3, 2);
INSERT INTO algoritmi VALUES (4, 1);

-- 1: off / on
INSERT INTO valori VALUES (1, 0, 'OFF');
INSERT INTO valori VALUES (1, 1, 'ON');
-- 2: times
INSERT INTO valori VALUES (2, 0, '0 s');
INSERT INTO valori VALUES (2, 1, '5 s');
INSERT INTO valori VALUES (2, 2, '10 s');
INSERT INTO valori VALUES (2, 3, '20 s');
INSERT INTO valori VALUES (2, 4, '30 s');
INSERT INTO valori VALUES (2, 5, '60 s');
-- 3: modes, described in the language file
INSERT INTO valori VALUES (3, 0, 'MODE 0');
INSERT INTO valori VALUES (3, 1, 'MODE 1');
INSERT INTO valori VALUES (3, 2, 'MODE 2');
-- 4: bits of the custom outputs (CustomBits); the first row means none
INSERT INTO valori VALUES (4, 0, 'NO');
INSERT INTO valori VALUES (4, 1, 'ATTESA');
INSERT INTO valori VALUES (4, 2, 'APERTURA');
INSERT INTO valori VALUES (4, 4, 'CHIUSURA');
INSERT INTO valori VALUES (4, 8, 'PAUSA');
INSERT INTO valori VALUES (4, 16, 'STOP');
