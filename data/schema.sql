-- Metro.sqlite tables as CMData reads them; TEMP tables are the sources derive.sql expands.
CREATE TABLE METROS (metroAppId INTEGER, cityName TEXT, mapWidth INTEGER, mapHeight INTEGER, nbOfLines INTEGER, googleCenterLat REAL, googleCenterLong REAL, googleSpanLat REAL, googleSpanLong REAL, adId INTEGER, isOutsideChina INTEGER, cardName TEXT, currency TEXT, poiVersion INTEGER);
CREATE TABLE NODES (nodeId INTEGER PRIMARY KEY, indexPosition INTEGER, lineId INTEGER, stationId INTEGER, specialRate INTEGER, specialNode INTEGER);
CREATE TABLE LINESTATIONDEST (lineId INTEGER, stationId INTEGER, destId INTEGER, firstMetroTime TEXT, lastMetroTime TEXT, nodeId INTEGER, nextNodeId INTEGER);
CREATE TABLE POIS (poiId INTEGER PRIMARY KEY, poiName TEXT);
CREATE TABLE STATIONS (stationId INTEGER PRIMARY KEY, stationName TEXT, PinYin TEXT, PinYinInitial TEXT, dotX REAL, dotY REAL, btnOriginX REAL, btnOriginY REAL, btnWidth REAL, btnHeight REAL, stationLat REAL, stationLong REAL, name_jp TEXT);
CREATE TABLE EXITS (exitId INTEGER PRIMARY KEY, stationId INTEGER, exitName TEXT, latitude REAL, longitude REAL);
CREATE TABLE EXITSPOIs (exitId INTEGER, poiId INTEGER);
CREATE TABLE LINES (lineId INTEGER PRIMARY KEY, lineName TEXT, nbOfStations INTEGER, isLoop INTEGER, isAirport INTEGER, priority INTEGER);
CREATE TABLE EDGES (startNodeId INTEGER, endNodeId INTEGER, time INTEGER, isSpecial INTEGER, isTransfer INTEGER, CM2G INTEGER, CU3G INTEGER);
CREATE TABLE DESTINATIONS (destId INTEGER PRIMARY KEY, destName TEXT);
CREATE TABLE RATES (stationId1 INTEGER, stationId2 INTEGER, rate REAL, cardRate REAL, taxi REAL, driveDistance REAL);
CREATE TABLE STATIONGUIDES (id INTEGER PRIMARY KEY, stationId INTEGER, type TEXT, info TEXT);
-- SEQ: station at each position of a line, minutes to the next one; XF: transfer minutes at a station;
-- DIRS: per direction (up=1 along positions) the destination and first/last train minutes at its first station;
-- FARE: fare bands by track km; TAXI: start fare, km in it, then price per step of km; COLOR: line colour and badge (tiles, images).
CREATE TEMP TABLE SEQ (lineId INTEGER, pos INTEGER, stationId INTEGER, mins INTEGER);
CREATE TEMP TABLE XF (stationId INTEGER, mins INTEGER);
CREATE TEMP TABLE DIRS (lineId INTEGER, destId INTEGER, up INTEGER, first0 INTEGER, last0 INTEGER);
CREATE TEMP TABLE FARE (km REAL, rate REAL, cardRate REAL);
CREATE TEMP TABLE TAXI (base REAL, baseKm REAL, stepKm REAL, stepPrice REAL);
CREATE TEMP TABLE COLOR (lineId INTEGER, color TEXT, badge TEXT);
