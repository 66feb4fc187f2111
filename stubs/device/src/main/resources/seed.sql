-- Seed library of the device stand-in (a stand-in for the music server device, for running and
-- testing the app; not the device). Loaded into a fresh in-memory SQLite database at start.
-- Schema as the app's SQL reads it (PROTOCOL.md section 3); rowid 1 of every category table is
-- "Unknown". ImportTime is computed from the current time so every import-time bucket has songs.
CREATE TABLE Album(Name TEXT NOT NULL);
CREATE TABLE AlbumArtist(Name TEXT NOT NULL);
CREATE TABLE Artist(Name TEXT NOT NULL);
CREATE TABLE Genre(Name TEXT NOT NULL);
CREATE TABLE Composer(Name TEXT NOT NULL);
CREATE TABLE Mood(Name TEXT NOT NULL);
CREATE TABLE Folder(Name TEXT NOT NULL);
CREATE TABLE Song(Name TEXT NOT NULL, ArtistID INTEGER, AlbumID INTEGER, AlbumArtistID INTEGER,
  GenreID INTEGER, ComposerID INTEGER, MoodID INTEGER, FolderID INTEGER, Year INTEGER,
  CdNumber INTEGER, CdYear INTEGER, CdTotal INTEGER, Track INTEGER, Tempo TEXT, Duration INTEGER,
  BitRate INTEGER, SampleRate INTEGER, Channel INTEGER, Format TEXT, Replaygain TEXT,
  Path TEXT, ImportTime INTEGER, Art TEXT);
CREATE TABLE Pls(Name TEXT NOT NULL);
CREATE TABLE PlsSong(PlsID INTEGER, SongID INTEGER, Seq INTEGER);

INSERT INTO Album(Name) VALUES ('Unknown'),('Northern Lights'),('Midnight Sessions'),('Highlife Roads'),('Piano Sketches');
INSERT INTO AlbumArtist(Name) VALUES ('Unknown'),('Aurora Lane'),('The Night Owls'),('Kofi Mensah'),('Clara Weiss');
INSERT INTO Artist(Name) VALUES ('Unknown'),('Aurora Lane'),('The Night Owls'),('Kofi Mensah'),('Clara Weiss'),('Ben Ortega');
INSERT INTO Genre(Name) VALUES ('Unknown'),('Pop'),('Jazz'),('Afrobeat'),('Classical');
INSERT INTO Composer(Name) VALUES ('Unknown'),('A. Lane'),('M. Ortega'),('K. Mensah'),('C. Weiss');
INSERT INTO Mood(Name) VALUES ('Unknown'),('Calm'),('Upbeat'),('Melancholic');
INSERT INTO Folder(Name) VALUES ('Unknown'),('HDD1/Music/Aurora Lane/Northern Lights'),('HDD1/Music/The Night Owls/Midnight Sessions'),('HDD1/Music/Kofi Mensah/Highlife Roads'),('HDD1/Music/Clara Weiss/Piano Sketches');

-- columns: Name, ArtistID, AlbumID, AlbumArtistID, GenreID, ComposerID, MoodID, FolderID, Year,
-- CdNumber, CdYear, CdTotal, Track, Tempo, Duration, BitRate, SampleRate, Channel, Format,
-- Path, ImportTime (seconds before now)
CREATE TEMP TABLE s(n, ar, al, aa, g, c, m, f, y, cd, cy, ct, t, te, d, br, sr, ch, fo, age);
INSERT INTO s VALUES
 ('First Light',      2,2,2,2,2,3,2,2019,1,2019,1,1,'120',215,920,44100,2,'FLAC',3600),
 ('Snowfield',        2,2,2,2,2,2,2,2019,1,2019,1,2,'96', 242,905,44100,2,'FLAC',3600),
 ('Aurora Borealis',  2,2,2,2,2,4,2,2019,1,2019,1,3,'88', 301,930,44100,2,'FLAC',3600),
 ('Blue Hour',        3,3,3,3,3,2,3,2021,1,2021,2,1,'72', 388,1411,44100,2,'WAV',172800),
 ('After Midnight',   3,3,3,3,3,4,3,2021,1,2021,2,2,'80', 412,1411,44100,2,'WAV',172800),
 ('Walking Bass',     6,3,3,3,3,3,3,2021,2,2021,2,1,'132',275,1411,44100,2,'WAV',432000),
 ('Last Call',        3,3,3,3,3,4,3,2021,2,2021,2,2,'66', 356,1411,44100,2,'WAV',432000),
 ('Accra Morning',    4,4,4,4,4,3,4,2015,1,2015,1,1,'118',264,320,44100,2,'MP3',1728000),
 ('Road to Kumasi',   4,4,4,4,4,3,4,2015,1,2015,1,2,'124',297,320,44100,2,'MP3',1728000),
 ('Palm Wine',        4,4,4,4,4,2,4,2015,1,2015,1,3,'104',318,320,44100,2,'MP3',5184000),
 ('Prelude in C',     5,5,5,5,5,2,5,2008,1,2008,1,1,'60', 183,2304,96000,2,'FLAC',15552000),
 ('Rain Study',       5,5,5,5,5,4,5,2008,1,2008,1,2,'54', 226,2304,96000,2,'FLAC',15552000),
 ('Waltz for Ada',    5,5,5,5,5,2,5,2008,1,2008,1,3,'90', 204,2304,96000,2,'FLAC',63072000),
 ('Nocturne',         5,5,5,5,5,4,5,2008,1,2008,1,4,'48', 265,2304,96000,2,'FLAC',63072000);
INSERT INTO Song(Name, ArtistID, AlbumID, AlbumArtistID, GenreID, ComposerID, MoodID, FolderID,
  Year, CdNumber, CdYear, CdTotal, Track, Tempo, Duration, BitRate, SampleRate, Channel, Format,
  Path, ImportTime)
SELECT n, ar, al, aa, g, c, m, f, y, cd, cy, ct, t, te, d, br, sr, ch, fo,
  (SELECT Name FROM Folder WHERE rowid = f) || '/' || printf('%02d', t) || ' ' || n || '.' || lower(fo),
  CAST(strftime('%s','now') AS INTEGER) - age
FROM s ORDER BY rowid;
DROP TABLE s;

INSERT INTO Pls(Name) VALUES ('Favorites'),('Road Trip');
INSERT INTO PlsSong(PlsID, SongID, Seq) VALUES (1,1,1),(1,4,2),(1,11,3),(2,8,1),(2,9,2),(2,2,3),(2,6,4);
