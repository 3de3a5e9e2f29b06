-- Stand-in: a plain form of the stats tables that the database product the collector runs beside
-- keeps for itself. The collector's StatQueries.sql reads and empties them.
-- Load with: psql -h 127.0.0.1 -U stats -d cstorestats -f stubs/cstore_stats_schema.sql

-- One row per query shape a user ran: how often, how long, and how its operators were executed.
CREATE TABLE IF NOT EXISTS cstore_query_stats (
    user_name     text             NOT NULL,
    query         text             NOT NULL,
    calls         bigint           NOT NULL,
    total_time_ms double precision NOT NULL,
    max_time_ms   double precision NOT NULL,
    codegen       boolean          NOT NULL,  -- ran as generated code
    primitive_ops bigint           NOT NULL,  -- operators run by built-in primitives
    total_ops     bigint           NOT NULL
);

-- One row per DELETE or QUERY operation on a table, with its response time.
CREATE TABLE IF NOT EXISTS cstore_response_stats (
    operation   text             NOT NULL CHECK (operation IN ('DELETE', 'QUERY')),
    table_name  text             NOT NULL,
    row_count   bigint           NOT NULL,
    response_ms double precision NOT NULL
);

-- Query cache use per table.
CREATE TABLE IF NOT EXISTS cstore_query_cache_stats (
    table_name     text   NOT NULL,
    hits           bigint NOT NULL,
    misses         bigint NOT NULL,
    cached_bytes   bigint NOT NULL,
    capacity_bytes bigint NOT NULL
);
