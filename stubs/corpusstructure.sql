-- Schema of the corpus-structure stand-in (stubs/mpi/corpusstructure), in the database
-- corpusstructure. Node type 8 is a written resource (a transcription file).
CREATE SCHEMA cs;
CREATE TABLE cs.nodes (
    id       text PRIMARY KEY,
    name     text,
    nodetype integer,
    mimetype text,
    filepath text,
    parent   text REFERENCES cs.nodes(id)
);
-- Who may see a node and everything below it; "everybody" for public nodes.
CREATE TABLE cs.access (
    userid text,
    nodeid text REFERENCES cs.nodes(id)
);
CREATE TABLE cs.archive (
    handleprefix text
);
