-- Tokyo timetable per station and direction, from each LINESTATIONDEST first/last train: weekdays every 4 min in 7-10 and 17-20 h,
-- else every 6 min; Saturdays and holidays every 6 min. arrivalTime in seconds from midnight.
CREATE TABLE STATIONTIMES (lineid INTEGER, stationid INTEGER, destid INTEGER, arrivalTime INTEGER, weekday INTEGER, saturday INTEGER, sunday INTEGER);
WITH RECURSIVE m(t) AS (SELECT 240 UNION ALL SELECT t + 1 FROM m WHERE t < 1560),
d AS (SELECT lineId, stationId, destId, substr(firstMetroTime, 1, 2) * 60 + substr(firstMetroTime, 4, 2) AS f,
	substr(lastMetroTime, 1, 2) * 60 + substr(lastMetroTime, 4, 2) + CASE WHEN CAST(substr(lastMetroTime, 1, 2) AS INTEGER) < 12 THEN 1440 ELSE 0 END AS l FROM LINESTATIONDEST),
r AS (SELECT d.*, t, (t - f) % 6 = 0 AS h, ((t - f) % 4 = 0 AND (t BETWEEN 420 AND 599 OR t BETWEEN 1020 AND 1199))
	OR ((t - f) % 6 = 0 AND NOT (t BETWEEN 420 AND 599 OR t BETWEEN 1020 AND 1199)) AS w FROM d JOIN m ON t BETWEEN f AND l)
INSERT INTO STATIONTIMES SELECT lineId, stationId, destId, t * 60, w, h, h FROM r WHERE w OR h ORDER BY lineId, stationId, destId, t;
