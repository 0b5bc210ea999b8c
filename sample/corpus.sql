-- The sample corpus in the corpus-structure stand-in (schema in stubs/corpusstructure.sql): one
-- file of each of the six formats under one corpus node. All are public but diary.txt, which only
-- the user alice may see. File paths are relative to the repository root, where the ingester and
-- the web application are started. Loading it replaces whatever corpus was registered before.
DELETE FROM cs.access;
DELETE FROM cs.archive;
DELETE FROM cs.nodes;
INSERT INTO cs.archive VALUES ('1839');
INSERT INTO cs.nodes VALUES
 ('MPI100#', 'Sample archive', 1, NULL, NULL, NULL),
 ('MPI101#', 'Sample corpus', 1, NULL, NULL, 'MPI100#'),
 ('MPI102#', 'greeting.eaf', 8, 'text/x-eaf+xml', 'sample/greeting.eaf', 'MPI101#'),
 ('MPI103#', 'market.cha', 8, 'text/x-chat', 'sample/market.cha', 'MPI101#'),
 ('MPI104#', 'story.sht', 8, 'text/x-shoebox-text', 'sample/story.sht', 'MPI101#'),
 ('MPI105#', 'notes.txt', 8, 'text/plain', 'sample/notes.txt', 'MPI101#'),
 ('MPI106#', 'page.html', 8, 'text/html', 'sample/page.html', 'MPI101#'),
 ('MPI107#', 'words.xml', 8, 'text/xml', 'sample/words.xml', 'MPI101#'),
 ('MPI108#', 'diary.txt', 8, 'text/plain', 'sample/diary.txt', 'MPI101#');
INSERT INTO cs.access VALUES
 ('everybody', 'MPI102#'), ('everybody', 'MPI103#'), ('everybody', 'MPI104#'),
 ('everybody', 'MPI105#'), ('everybody', 'MPI106#'), ('everybody', 'MPI107#'), ('alice', 'MPI108#');
