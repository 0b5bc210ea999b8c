/*
 * Parses the sample files under src/test/resources/samples with AnnexTranscription. It checks the
 * tiers, their parents, the annotations' values, times and references, and the type codes: 0 for
 * EAF, 1 for CHAT, 2 for Shoebox, 3 for plain text, 4 for HTML and 5 for XML. The helpers find a
 * tier by name, list its values in order, and check an annotation's begin, end and alignment in
 * one call. The last test covers broken, missing, mistyped and empty input.
 */
package mpi.annex.data;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.junit.Test;

public class AnnexTranscriptionTest {

	static File sample(String name) {
		return new File("src/test/resources/samples/" + name);
	}

	static AnnexTier tier(AnnexTranscription t, String name) {
		for (Object o : t.getTiers()) {
			if (((AnnexTier) o).name.equals(name)) {
				return (AnnexTier) o;
			}
		}
		// fail throws, so the return below is never reached; Java still requires it.
		fail("no tier " + name);
		return null;
	}

	static AnnexAnnotation ann(AnnexTier tier, int i) {
		return (AnnexAnnotation) tier.annotations.get(i);
	}

	static ArrayList values(AnnexTier tier) {
		ArrayList v = new ArrayList();
		for (Object o : tier.annotations) {
			v.add(((AnnexAnnotation) o).value);
		}
		return v;
	}

	static void times(AnnexAnnotation a, long begin, long end, boolean aligned) {
		assertEquals(begin, a.beginTime);
		assertEquals(end, a.endTime);
		assertEquals(aligned, a.isTimeAligned);
	}

	@Test
	public void eaf() throws Exception {
		// Without a type argument the type is worked out from the file (0 here); the constructor
		// used later in this test takes the type as given.
		AnnexTranscription t = new AnnexTranscription("MPI1#", sample("sample.eaf"));
		assertTrue(t.isValid());
		assertEquals(0, t.getType());
		assertEquals("MPI1#", t.getNodeId());
		assertEquals("/data/media/sample.wav", t.getMasterMedia().fileName);
		assertEquals(4, t.getTiers().size());
		AnnexTier a = tier(t, "ortho-A"), tr = tier(t, "trans-A"), note = tier(t, "note-A");
		assertEquals("utterance", a.type);
		assertEquals("Anna", a.participant);
		assertEquals("en", a.defaultLocale);
		assertNull(a.parentTier);
		assertEquals("Bert", tier(t, "ortho-B").participant);
		assertEquals("", tr.defaultLocale);
		assertSame(a, tr.parentTier);
		assertSame(tr, note.parentTier);
		assertEquals("[hello world, banana]", values(a).toString());
		times(ann(a, 0), 1000, 2500, true);
		assertEquals(3000, ann(a, 1).beginTime);
		assertFalse(ann(a, 1).isTimeAligned); // ts4 has no value
		assertEquals("hallo Welt", ann(tr, 0).value);
		// A dependent annotation points at the very object it hangs on, and takes that
		// annotation's times without being aligned itself, as the next line checks.
		assertSame(ann(a, 0), ann(tr, 0).refAnnotation);
		times(ann(tr, 0), 1000, 2500, false);
		assertSame(ann(tr, 0), ann(note, 0).refAnnotation);
		// The note hangs on the translation, yet it still gets the times of the top annotation two
		// levels up.
		times(ann(note, 0), 1000, 2500, false);
		times(ann(tier(t, "ortho-B"), 0), 2500, 3000, true);

		// the same with the type handed over, and the whole survives serialization
		t = new AnnexTranscription("x", 0, sample("sample.eaf"));
		assertEquals(4, t.getTiers().size());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(t);
		// Java serialization keeps shared objects shared, so after the round trip the parent tier
		// is still the same object.
		t = (AnnexTranscription) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertSame(tier(t, "ortho-A"), tier(t, "trans-A").parentTier);
		assertEquals("/data/media/sample.wav", t.getMasterMedia().fileName);
	}

	@Test
	public void chat() {
		AnnexTranscription t = new AnnexTranscription("n", sample("sample.cha"));
		assertTrue(t.isValid());
		assertEquals(1, t.getType());
		assertNull(t.getMasterMedia());
		AnnexTier chi = tier(t, "CHI"), mot = tier(t, "MOT"), mor = tier(t, "mor@CHI");
		assertEquals(5, t.getTiers().size()); // CHI, mor@CHI, MOT, mor@MOT, com@MOT
		assertEquals("main", chi.type);
		assertEquals("CHI", chi.participant);
		assertNull(chi.parentTier);
		assertEquals("[hello world ., yes .]", values(chi).toString());
		times(ann(chi, 0), 1000, 2500, true);
		// The second CHI utterance is not aligned, and both of its times are 0.
		times(ann(chi, 1), 0, 0, false);
		assertEquals("banana please .", ann(mot, 0).value);
		times(ann(mot, 0), 3000, 4200, true);
		assertEquals("mor", mor.type);
		assertEquals("CHI", mor.participant);
		// Dependent CHAT tiers are named type@speaker. Each takes that speaker's main tier as its
		// parent and the matching utterance as its reference.
		assertSame(chi, mor.parentTier);
		assertEquals("co|hello n|world .", ann(mor, 0).value);
		assertSame(ann(chi, 0), ann(mor, 0).refAnnotation);
		times(ann(mor, 0), 1000, 2500, false);
		AnnexTier com = tier(t, "com@MOT");
		assertSame(mot, com.parentTier);
		assertSame(ann(mot, 0), ann(com, 0).refAnnotation);
		assertEquals("laughs", ann(com, 0).value);
	}

	@Test
	public void shoebox() {
		AnnexTranscription t = new AnnexTranscription("n", sample("sample.txt"), sample("sample.typ"));
		assertTrue(t.isValid());
		assertEquals(2, t.getType());
		AnnexTier ref = tier(t, "ref"), tx = tier(t, "tx"), ge = tier(t, "ge");
		assertNull(ref.parentTier);
		assertSame(ref, tx.parentTier);
		// With the type file, ref leads the records: id hangs on ref as a tier, yet its annotation
		// has no reference, as the last check shows.
		assertSame(ref, tier(t, "id").parentTier);
		assertEquals("[001, 002]", values(ref).toString());
		assertEquals("[hello world, banana]", values(tx).toString());
		assertEquals("[greeting earth, fruit yellow]", values(ge).toString());
		assertSame(ann(ref, 1), ann(ge, 1).refAnnotation);
		assertSame(ann(ref, 0), ann(tx, 0).refAnnotation);
		assertNull(ann(tier(t, "id"), 0).refAnnotation);

		// without the type file the first marker (\id) starts the records
		t = new AnnexTranscription("n", sample("sample.txt"));
		AnnexTier id = tier(t, "id");
		assertEquals("[sample]", values(id).toString());
		assertSame(id, tier(t, "ref").parentTier);
		assertSame(ann(id, 0), ann(tier(t, "tx"), 1).refAnnotation);
	}

	@Test
	public void plainHtmlXml() {
		AnnexTranscription t = new AnnexTranscription("n", sample("plain.txt"));
		assertTrue(t.isValid());
		assertEquals(3, t.getType());
		assertEquals(1, t.getTiers().size());
		// A plain file gives one tier named after the file, with its text split into annotations.
		assertEquals("plain.txt", tier(t, "plain.txt").name);
		assertEquals("[hello world, banana split, last line]", values(tier(t, "plain.txt")).toString());

		t = new AnnexTranscription("n", sample("sample.html"));
		assertEquals(4, t.getType());
		assertEquals("[Sample, hello world, banana & cherry]", values(tier(t, "sample.html")).toString());

		t = new AnnexTranscription("n", sample("sample.xml"));
		assertEquals(5, t.getType());
		assertEquals("[hello world, banana <split>]", values(tier(t, "sample.xml")).toString());
	}

	@Test
	public void unparsableMissingAndEmpty() {
		AnnexTranscription t = new AnnexTranscription("n", sample("broken.eaf"));
		// A file that fails to parse still reports type 0 but is not valid.
		assertEquals(0, t.getType());
		assertFalse(t.isValid());
		// Forcing type 0 onto a CHAT file makes it unparsable.
		assertFalse(new AnnexTranscription("n", 0, sample("sample.cha")).isValid());
		assertFalse(new AnnexTranscription("n", sample("missing.eaf")).isValid());
		// An empty file read as type 0 is valid but has no tiers.
		t = new AnnexTranscription("n", 0, sample("empty.txt"));
		assertTrue(t.isValid());
		assertEquals(0, t.getTiers().size());
	}
}
