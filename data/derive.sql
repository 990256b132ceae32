-- Expands the TEMP sources of a city into NODES, EDGES, LINESTATIONDEST and RATES (dist() comes from make_data.py).
INSERT INTO NODES SELECT lineId * 100 + pos, pos, lineId, stationId, 0, 0 FROM SEQ;
UPDATE LINES SET nbOfStations = (SELECT COUNT(*) FROM SEQ WHERE SEQ.lineId = LINES.lineId);
WITH h AS (SELECT a.lineId * 100 + a.pos AS s, b.lineId * 100 + b.pos AS e, a.mins AS t FROM SEQ a JOIN LINES l ON l.lineId = a.lineId
	JOIN SEQ b ON b.lineId = a.lineId AND b.pos = CASE WHEN l.isLoop AND a.pos = l.nbOfStations THEN 1 ELSE a.pos + 1 END)
INSERT INTO EDGES SELECT s, e, t, 0, 0, 0, 0 FROM h UNION ALL SELECT e, s, t, 0, 0, 0, 0 FROM h;
INSERT INTO EDGES SELECT a.nodeId, b.nodeId, x.mins, 0, 1, 0, 0 FROM NODES a JOIN NODES b ON b.stationId = a.stationId AND b.lineId <> a.lineId JOIN XF x ON x.stationId = a.stationId;
-- cell seen on arriving at an edge's end node (mainland carriers only)
UPDATE EDGES SET CM2G = 20000 + endNodeId, CU3G = 30000 + endNodeId WHERE (SELECT isOutsideChina FROM METROS) = 0;
WITH c AS (SELECT d.*, n.stationId, n.pos, l.isLoop, l.nbOfStations AS nb, (SELECT IFNULL(SUM(t.mins), 0) FROM SEQ t WHERE t.lineId = n.lineId
	AND CASE WHEN d.up = 1 THEN t.pos < n.pos ELSE t.pos >= n.pos AND t.pos < l.nbOfStations END) AS cum
	FROM DIRS d JOIN SEQ n ON n.lineId = d.lineId JOIN LINES l ON l.lineId = d.lineId)
INSERT INTO LINESTATIONDEST SELECT c.lineId, c.stationId, c.destId, printf('%02d:%02d', (first0 + cum) / 60 % 24, (first0 + cum) % 60),
	printf('%02d:%02d', (last0 + cum) / 60 % 24, (last0 + cum) % 60), c.lineId * 100 + c.pos, c.lineId * 100 + m.pos
FROM c JOIN SEQ m ON m.lineId = c.lineId AND m.pos = CASE WHEN isLoop THEN (c.pos + up + nb - 1) % nb + 1 ELSE c.pos + up END ORDER BY c.lineId, c.pos, up DESC;
-- fares by track km (1.3 x straight), taxi by road km (1.4 x straight)
WITH p AS (SELECT a.stationId AS i, b.stationId AS j, dist(a.stationLat, a.stationLong, b.stationLat, b.stationLong) / 1000.0 AS km
	FROM STATIONS a JOIN STATIONS b ON a.stationId < b.stationId),
q AS (SELECT i, j, km * 1.3 AS track, km * 1.4 AS road, MAX(0.0, (km * 1.4 - (SELECT baseKm FROM TAXI)) / (SELECT stepKm FROM TAXI)) AS steps FROM p)
INSERT INTO RATES SELECT i, j, (SELECT rate FROM FARE WHERE FARE.km >= track ORDER BY FARE.km LIMIT 1),
	(SELECT cardRate FROM FARE WHERE FARE.km >= track ORDER BY FARE.km LIMIT 1),
	ROUND((SELECT base FROM TAXI) + (SELECT stepPrice FROM TAXI) * (CAST(steps AS INTEGER) + (steps > CAST(steps AS INTEGER)))), ROUND(road * 1000) FROM q;
