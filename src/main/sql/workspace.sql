-- The workspace (schema ws) and the registered users' data, in the database annex. Run as the
-- owner of that database; the web application connects as webuser.
CREATE SCHEMA ws;
GRANT ALL ON SCHEMA ws TO webuser;
-- As WSDBI.createTable defines it.
CREATE TABLE ws.annexws (
    idx        serial,
    uid        varchar(32),
    atrans     bytea,
    urid       char(29),
    wsidx      int,
    type       int,
    version    int,
    dt_created timestamp,
    dt_lastmod timestamp,
    comment    text,
    notes      text,
    filename   text,
    scr_info   varchar(32)
);
CREATE INDEX i1 ON ws.annexws(uid);
GRANT ALL ON TABLE ws.annexws TO webuser;
GRANT ALL ON SEQUENCE ws.annexws_idx_seq TO webuser;
-- The registered users' data (DBI): key=value lines and the last access.
CREATE TABLE users (
    id         varchar(32) PRIMARY KEY,
    kv         text,
    lastaccess timestamp
);
GRANT ALL ON TABLE users TO webuser;
