-- The test corpus in the corpus-structure stand-in: the samples under one corpus node, all public
-- but private.txt, which only alice may see; the TIGER file lies beside sample.eaf.
DELETE FROM cs.access;
DELETE FROM cs.archive;
DELETE FROM cs.nodes;
INSERT INTO cs.archive VALUES ('1839');
INSERT INTO cs.nodes VALUES
 ('MPI1#', 'Archive', 1, NULL, NULL, NULL),
 ('MPI2#', 'Samples', 1, NULL, NULL, 'MPI1#'),
 ('MPI3#', 'sample.eaf', 8, 'text/x-eaf+xml', 'src/test/resources/samples/sample.eaf', 'MPI2#'),
 ('MPI4#', 'sample.cha', 8, 'text/x-chat', 'src/test/resources/samples/sample.cha', 'MPI2#'),
 ('MPI5#', 'sample.txt', 8, 'text/x-shoebox-text', 'src/test/resources/samples/sample.txt', 'MPI2#'),
 ('MPI6#', 'plain.txt', 8, 'text/plain', 'src/test/resources/samples/plain.txt', 'MPI2#'),
 ('MPI7#', 'sample.html', 8, 'text/html', 'src/test/resources/samples/sample.html', 'MPI2#'),
 ('MPI8#', 'sample.xml', 8, 'text/xml', 'src/test/resources/samples/sample.xml', 'MPI2#'),
 ('MPI9#', 'private.txt', 8, 'text/plain', 'src/test/resources/samples/private.txt', 'MPI2#'),
 ('MPI10#', 'sample.tiger.xml', 8, 'text/x-tiger+xml', 'src/test/resources/samples/sample.tiger.xml', 'MPI2#');
INSERT INTO cs.access VALUES
 ('everybody', 'MPI3#'), ('everybody', 'MPI4#'), ('everybody', 'MPI5#'), ('everybody', 'MPI6#'),
 ('everybody', 'MPI7#'), ('everybody', 'MPI8#'), ('everybody', 'MPI10#'), ('alice', 'MPI9#');
