-- NO_CODEGEN
COPY (SELECT '%s' AS "clusterTag", '%s' AS "ipStatus", '%s' AS "hostName", user_name AS "userName", query, calls,
        round(total_time_ms::numeric, 2) AS "totalTimeMs"
      FROM cstore_query_stats WHERE NOT codegen AND user_name <> '%s' ORDER BY total_time_ms DESC)
TO '%s' WITH (FORMAT csv, HEADER)

-- SLOW_QUERIES
COPY (SELECT '%s' AS "clusterTag", '%s' AS "ipStatus", '%s' AS "hostName", user_name AS "userName", query, calls,
        round((total_time_ms / calls)::numeric, 2) AS "avgTimeMs", round(max_time_ms::numeric, 2) AS "maxTimeMs"
      FROM cstore_query_stats WHERE max_time_ms >= 1000 AND user_name <> '%s' ORDER BY max_time_ms DESC)
TO '%s' WITH (FORMAT csv, HEADER)

-- PRIM_PERCENTAGE
COPY (SELECT '%s' AS "clusterTag", '%s' AS "ipStatus", '%s' AS "hostName", user_name AS "userName", sum(calls) AS queries,
        round(100.0 * sum(primitive_ops) / nullif(sum(total_ops), 0), 2) AS "primPercentage"
      FROM cstore_query_stats WHERE user_name <> '%s' GROUP BY user_name ORDER BY user_name)
TO '%s' WITH (FORMAT csv, HEADER)

-- CQS_RESET
DELETE FROM cstore_query_stats

-- DELETE_RESPONSE_STATS
COPY (SELECT '%s' AS "clusterTag", '%s' AS "ipStatus", '%s' AS "hostName", table_name AS "tableName", count(*) AS operations,
        sum(row_count) AS "rowCount", round(avg(response_ms)::numeric, 2) AS "avgResponseMs",
        round(max(response_ms)::numeric, 2) AS "maxResponseMs"
      FROM cstore_response_stats WHERE operation = 'DELETE' GROUP BY table_name ORDER BY table_name)
TO '%s' WITH (FORMAT csv, HEADER)

-- QUERY_RESPONSE_STATS
COPY (SELECT '%s' AS "clusterTag", '%s' AS "ipStatus", '%s' AS "hostName", table_name AS "tableName", count(*) AS operations,
        sum(row_count) AS "rowCount", round(avg(response_ms)::numeric, 2) AS "avgResponseMs",
        round(max(response_ms)::numeric, 2) AS "maxResponseMs"
      FROM cstore_response_stats WHERE operation = 'QUERY' GROUP BY table_name ORDER BY table_name)
TO '%s' WITH (FORMAT csv, HEADER)

-- QUERY_RESPONSE_STATS_RESET
WITH deleted AS (DELETE FROM cstore_response_stats RETURNING 1) SELECT count(*) FROM deleted

-- QUERY_CACHE_UTILIZATION_STATS
COPY (SELECT '%s' AS "clusterTag", '%s' AS "ipStatus", '%s' AS "hostName", table_name AS "tableName", hits, misses,
        round(100.0 * hits / nullif(hits + misses, 0), 2) AS "hitPercentage", cached_bytes AS "cachedBytes",
        capacity_bytes AS "capacityBytes", round(100.0 * cached_bytes / nullif(capacity_bytes, 0), 2) AS "utilizationPercentage"
      FROM cstore_query_cache_stats ORDER BY table_name)
TO '%s' WITH (FORMAT csv, HEADER)

-- QUERY_CACHE_STATS_RESET
DELETE FROM cstore_query_cache_stats
