-- Stand-in für die Zentrale (eigener Code, aus den Aufrufern der App geschrieben): ihre Anfangsdaten.
-- Die "echten" Daten der Firma, deutlich anders als die Demo (Projektnummern Z-…, Firma Hartmann Bau).
-- Nur INSERTs; das Schema kommt aus src/main/sql/schema.sql.

INSERT INTO FIRMA (NAME, ANSCHRIFT) VALUES ('Hartmann Bau GmbH', 'Gewerbestraße 12
88250 Weingarten
Tel. 0751 56094-0');
INSERT INTO SYSTEM (GERAET_KENNUNG, DB_STAND) VALUES ('', 'Zentrale Hartmann 1');

INSERT INTO EINHEIT (ID_EINHEIT, KUERZEL, BEZEICHNUNG) VALUES
 ('C7000000000000000000000000000001', 'm²', 'Quadratmeter'),
 ('C7000000000000000000000000000002', 'm³', 'Kubikmeter'),
 ('C7000000000000000000000000000003', 'm', 'Meter'),
 ('C7000000000000000000000000000004', 'Std', 'Stunde'),
 ('C7000000000000000000000000000005', 'Stk', 'Stück'),
 ('C7000000000000000000000000000006', 't', 'Tonne');

INSERT INTO LOHNART (ID_LOHNART, NUMMER, BEZEICHNUNG, STANDARD) VALUES
 ('C6000000000000000000000000000001', '100', 'Normalstunde', 1),
 ('C6000000000000000000000000000002', '110', 'Überstunde 25 %', 0),
 ('C6000000000000000000000000000003', '120', 'Samstagsarbeit', 0),
 ('C6000000000000000000000000000004', '300', 'Schlechtwetter', 0);

INSERT INTO ADRESSE (ID_ADRESSE, ID_ADRESSE_HAUPT, NAME, ROLLE, STRASSE, PLZ_ORT, TELEFON, TEL_GESCHAEFTLICH,
  EMAIL, SUCHTEXT, IST_PERSON, IST_FIRMA, IST_KUNDE, IST_LIEFERANT, IST_MITARBEITER) VALUES
 ('C4000000000000000000000000000001', NULL, 'Stadt Weingarten, Hochbauamt', 'Auftraggeber', 'Kirchstraße 1',
  '88250 Weingarten', '0751 405-0', '0751 405-231', 'hochbau@weingarten.example', 'Weingarten Stadt', 0, 1, 1, 0, 0),
 ('C4000000000000000000000000000002', 'C4000000000000000000000000000001', 'Fr. Albrecht', 'Projektleitung', '',
  '', '0751 405-234', '0751 405-234', 'albrecht@weingarten.example', 'Albrecht', 1, 0, 0, 0, 0),
 ('C4000000000000000000000000000003', NULL, 'Gemeinde Baindt', 'Auftraggeber', 'Marsweilerstraße 4',
  '88255 Baindt', '07502 9406-0', '', 'bauamt@baindt.example', 'Baindt Gemeinde', 0, 1, 1, 0, 0),
 ('C4000000000000000000000000000004', NULL, 'Schussental Baustoffe KG', 'Lieferant', 'Am Bahnhof 7',
  '88212 Ravensburg', '0751 36120-0', '', 'bestellung@schussental-baustoffe.example', 'Baustoffe Schussental', 0, 1, 0, 1, 0),
 ('C4000000000000000000000000000005', NULL, 'Transportbeton Oberschwaben GmbH', 'Lieferant', 'Kiesweg 3',
  '88214 Ravensburg', '0751 88123-0', '', 'dispo@tb-oberschwaben.example', 'Beton Transportbeton', 0, 1, 0, 1, 0),
 ('C4000000000000000000000000000006', NULL, 'Markus Hartmann', 'Polier', 'Gewerbestraße 12',
  '88250 Weingarten', '0751 56094-12', '', 'm.hartmann@hartmann-bau.example', 'Hartmann Polier', 1, 0, 0, 0, 1),
 ('C4000000000000000000000000000007', NULL, 'Deniz Yılmaz', 'Facharbeiter', 'Gewerbestraße 12',
  '88250 Weingarten', '0751 56094-0', '', '', 'Yilmaz', 1, 0, 0, 0, 1),
 ('C4000000000000000000000000000008', NULL, 'Jonas Brugger', 'Facharbeiter', 'Gewerbestraße 12',
  '88250 Weingarten', '0751 56094-0', '', '', 'Brugger', 1, 0, 0, 0, 1);

INSERT INTO RESSOURCE (ID_RESSOURCE, NAME, GERAET, INFO, ID_ADRESSE, SORT) VALUES
 ('C5000000000000000000000000000001', 'Hartmann, Markus', 0, 'Pers.-Nr. 12', 'C4000000000000000000000000000006', 1),
 ('C5000000000000000000000000000002', 'Yılmaz, Deniz', 0, 'Pers.-Nr. 27', 'C4000000000000000000000000000007', 2),
 ('C5000000000000000000000000000003', 'Brugger, Jonas', 0, 'Pers.-Nr. 31', 'C4000000000000000000000000000008', 3),
 ('C5000000000000000000000000000011', 'Mobilbagger Liebherr A 914', 1, 'RV-HB 914', NULL, 11),
 ('C5000000000000000000000000000012', 'Radlader Kramer 5085', 1, 'RV-HB 508', NULL, 12),
 ('C5000000000000000000000000000013', 'Rüttelplatte 400 kg', 1, 'Inv. 0413', NULL, 13);

INSERT INTO PROJEKT (ID_PROJEKT, NUMMER, BEZEICHNUNG, ORT, STATUS, STATUS_TEXT, BEGINN, FAELLIG, PRIORITAET,
  BAULEITUNG, ABGESCHLOSSEN, MUSTER, PREISE_ERLAUBT) VALUES
 ('C1000000000000000000000000000001', 'Z-2026-031', 'Neubau Feuerwehrhaus Weingarten', 'Boschstraße 20, 88250 Weingarten',
  1, 'In Bearbeitung', '2026-03-02', '2026-11-27', 'Hoch', 'M. Hartmann', 0, 0, 1),
 ('C1000000000000000000000000000002', 'Z-2026-044', 'Sanierung Schulhof Grundschule Baindt', 'Schulstraße 6, 88255 Baindt',
  0, 'Offen', '2026-07-20', '2026-09-11', 'Normal', 'M. Hartmann', 0, 0, 0);

INSERT INTO LV (ID_LV, ID_PROJEKT, NUMMER, BEZEICHNUNG, LANGNAME, ABRECHNUNGSART, STATUS, SUMME, PRIVAT,
  PREISE_FREI, MENGE_AUS_MASSEN, OZ_MASKE, ERSTELLT_VON, ERSTELLT_AM, SORT) VALUES
 ('C2000000000000000000000000000001', 'C1000000000000000000000000000001', '01', 'Erd- und Fundamentarbeiten',
  'Feuerwehrhaus Weingarten — Erd- und Fundamentarbeiten', 'Einheitspreis', 'Auftrag', 61752.50, '', 1, 0,
  '99.99.9999', 'Zentrale Hartmann', '2026-02-16', 1),
 ('C2000000000000000000000000000002', 'C1000000000000000000000000000001', '90', 'Stundenlohnarbeiten',
  'Feuerwehrhaus Weingarten — Stundenlohn', 'Regie', 'Auftrag', 0, '', 1, 0,
  '99.9999', 'Zentrale Hartmann', '2026-02-16', 2),
 ('C2000000000000000000000000000003', 'C1000000000000000000000000000002', '01', 'Pflaster- und Belagsarbeiten',
  'Schulhof Baindt — Pflaster und Belag', 'Einheitspreis', 'Angebot', 40372.00, '', 0, 0,
  '99.99.9999', 'Zentrale Hartmann', '2026-06-03', 1);

INSERT INTO LV_POS (ID_LV_POS, ID_LV, SORT, NUMMER, ART, KE, KURZTEXT, LANGTEXT, EINHEIT, MENGE, EP, GP) VALUES
 ('C3000000000000000000000000000001', 'C2000000000000000000000000000001', 1, '01', 'H1', '', 'Erdarbeiten', '', '', 0, 0, 0),
 ('C3000000000000000000000000000002', 'C2000000000000000000000000000001', 2, '01.01.0010', 'LS', 'L',
  'Oberboden abtragen', 'Oberboden abtragen, seitlich lagern, Dicke bis 30 cm.', 'm²', 1250, 4.80, 6000.00),
 ('C3000000000000000000000000000003', 'C2000000000000000000000000000001', 3, '01.01.0020', 'LS', 'G',
  'Baugrube ausheben', 'Baugrube ausheben, Boden Klasse 3–5, Aushub abfahren und entsorgen.', 'm³', 860, 21.50, 18490.00),
 ('C3000000000000000000000000000004', 'C2000000000000000000000000000001', 4, '01.01.0030', 'LS', 'M',
  'Frostschutzschicht 0/32', 'Frostschutzschicht 0/32 liefern, einbauen, verdichten, Dicke 40 cm.', 'm³', 410, 38.75, 15887.50),
 ('C3000000000000000000000000000005', 'C2000000000000000000000000000001', 5, '02', 'H1', '', 'Fundamente', '', '', 0, 0, 0),
 ('C3000000000000000000000000000006', 'C2000000000000000000000000000001', 6, '02.01.0010', 'LS', 'M',
  'Streifenfundament C25/30', 'Streifenfundament aus Beton C25/30, bewehrt, inkl. Schalung.', 'm³', 95, 225.00, 21375.00),
 ('C3000000000000000000000000000007', 'C2000000000000000000000000000001', 7, '02.01.0020', 'LA', 'M',
  'Alternativ: Fertigteilfundament', 'Alternativposition: Köcherfundament als Fertigteil.', 'Stk', 12, 860.00, 0),
 ('C3000000000000000000000000000011', 'C2000000000000000000000000000002', 1, '90.0010', 'TL', 'L',
  'Facharbeiter', 'Stundenlohnarbeiten Facharbeiter nach Anordnung der Bauleitung.', 'Std', 40, 58.00, 2320.00),
 ('C3000000000000000000000000000012', 'C2000000000000000000000000000002', 2, '90.0020', 'TL', 'G',
  'Mobilbagger mit Fahrer', 'Mobilbagger 14 t einschließlich Fahrer.', 'Std', 16, 115.00, 1840.00),
 ('C3000000000000000000000000000021', 'C2000000000000000000000000000003', 1, '01', 'H1', '', 'Rückbau', '', '', 0, 0, 0),
 ('C3000000000000000000000000000022', 'C2000000000000000000000000000003', 2, '01.01.0010', 'LS', 'L',
  'Asphaltbelag aufnehmen', 'Asphaltbelag bis 10 cm aufnehmen, laden, entsorgen.', 'm²', 980, 9.40, 9212.00),
 ('C3000000000000000000000000000023', 'C2000000000000000000000000000003', 3, '02', 'H1', '', 'Pflaster', '', '', 0, 0, 0),
 ('C3000000000000000000000000000024', 'C2000000000000000000000000000003', 4, '02.01.0010', 'LS', 'M',
  'Betonsteinpflaster 20/10/8', 'Betonsteinpflaster 20/10/8 grau, im Fischgrätverband verlegen.', 'm²', 920, 31.80, 29256.00),
 ('C3000000000000000000000000000025', 'C2000000000000000000000000000003', 5, '02.01.0020', 'LS', 'M',
  'Rasenbord 100/25/8', 'Rasenbord 100/25/8 in Beton C12/15 setzen.', 'm', 160, 11.90, 1904.00);

INSERT INTO LV_KALK (ID_LV_KALK, ID_LV_POS, SORT, KE, BEZEICHNUNG, EINHEIT, ID_EINHEIT, MENGE, PREIS, GPREIS,
  PREIS_VERGLEICH, ID_KATALOG, QUALITAET) VALUES
 ('C8000000000000000000000000000001', 'C3000000000000000000000000000004', 1, 'M', 'Mineralgemisch 0/32', 't',
  'C7000000000000000000000000000006', 1.9, 14.20, 26.98, 14.20, 'K-0032', 'RC-frei'),
 ('C8000000000000000000000000000002', 'C3000000000000000000000000000006', 1, 'M', 'Transportbeton C25/30', 'm³',
  'C7000000000000000000000000000002', 1.05, 142.00, 149.10, 138.00, 'K-2530', 'XC2'),
 ('C8000000000000000000000000000003', 'C3000000000000000000000000000003', 1, 'G', 'Mobilbagger 14 t', 'Std',
  'C7000000000000000000000000000004', 0.08, 95.00, 7.60, 95.00, '', ''),
 ('C8000000000000000000000000000004', 'C3000000000000000000000000000002', 1, 'L', 'Facharbeiter', 'Std',
  'C7000000000000000000000000000004', 0.05, 58.00, 2.90, 58.00, '', ''),
 ('C8000000000000000000000000000005', 'C3000000000000000000000000000024', 1, 'M', 'Betonsteinpflaster 20/10/8 grau', 'm²',
  'C7000000000000000000000000000001', 1.02, 17.40, 17.75, 16.90, 'K-PF208', 'grau');
