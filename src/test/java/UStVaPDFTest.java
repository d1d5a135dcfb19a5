/*
 * Runs the compiled UStVaPDF class in a separate java process whose working directory is a
 * temporary mandant, then checks the process's exit code, its captured standard output and error,
 * and the edp.txt file it leaves behind. Each test writes or copies edp.txt into the mandant,
 * calls run, and compares the data before and after. Running a second time over the same data
 * checks that nothing is created twice. The failure tests check that a refused edit or bad options
 * exit with 1 and leave the file unchanged.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs UStVaPDF as its users do: a java process inside the directory of a mandant. */
class UStVaPDFTest {

    /**
     * Working directory of the child process, so a run without -m works on the edp.txt placed
     * here.
     */
    @TempDir
    Path mandant;
    /**
     * Kept apart from the mandant so the captured out and err files never sit next to edp.txt.
     */
    @TempDir
    Path output;

    private String out;
    private String err;

    /**
     * Uses the java of the running test JVM and the classes under target/classes, relative to the
     * test's own working directory, so the main code must be compiled there first.
     */
    private int run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", new File("target/classes").getAbsolutePath(), "UStVaPDF"));
        command.addAll(List.of(args));
        File outFile = output.resolve("out").toFile();
        File errFile = output.resolve("err").toFile();
        // waitFor blocks until the child exits, so both files are complete when they are read
        // below.
        int exitCode = new ProcessBuilder(command).directory(mandant.toFile()).redirectOutput(outFile).redirectError(errFile).start().waitFor();
        out = Files.readString(outFile.toPath());
        err = Files.readString(errFile.toPath());
        return exitCode;
    }

    private String data() throws Exception {
        return Files.readString(mandant.resolve("edp.txt"));
    }

    /** A mandant with table 88:3 as in the sample, with the given row block, and no records. */
    private void mandant(String version, String rowBlock) throws Exception {
        // The table block declares the head fields with aktiv starting at 0; a rowBlock of
        // "row\ninmaske=\n" gives the table the row field inmaske, and "" gives it no row fields.
        Files.writeString(mandant.resolve("edp.txt"), "options\nABASVERSNUM=" + version
                + "\n\ntable 88:3\nsuch=\nname=\nkanal=\ndatagenfop=\nlayname=\nkontext=\nlaytyp=\naktiv=0\n" + rowBlock);
    }

    /**
     * The part is a regex, and the limit -1 keeps trailing empty strings so a match at the very
     * end still counts: "a,b," split on "," gives 3 pieces, so count is 2.
     */
    private static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    @Test
    void sampleMandantGetsEveryYearCopiedFromTheNewestLayoutOnce() throws Exception {
        Files.copy(Path.of("stubs/mandant/edp.txt"), mandant.resolve("edp.txt"));
        assertEquals(0, run("-p", "geheim"), err);
        // 14 is 7 years (2020 to 2026) times the 2 layouts per year.
        assertEquals(14, count(out, "angelegt"));
        assertTrue(Pattern.compile("\\[ [0-9/: ]+ \\] 18 records written to ").matcher(out).find(), out);
        String data = data();
        // 18 is the 14 new records plus the 4 in the sample, and equals the count the session
        // reports when it commits.
        assertEquals(18, count(data, "\nrecord 88:3 "));
        for (int year = 2020; year <= 2026; year++) {
            assertTrue(data.contains("layname=fdf/dfvustva" + year + ".pdf\n"));
            assertTrue(data.contains("layname=fdf/ustva" + year + ".pdf\n"));
        }
        assertTrue(data.contains("""
                such=DFVUSTVA26.PDF
                name=DFV/UStSV 2026 PDF
                kanal=16001
                datagenfop=de/abas/erp/report/print/fdf/ustva/DataGeneratorDFVUStVa2026.java
                layname=fdf/dfvustva2026.pdf
                kontext=65 10089
                laytyp=(105)
                aktiv=1
                """));
        assertTrue(data.contains("""
                such=USTVA26.PDF
                name=UStVa 2026 PDF-Formular
                kanal=16001
                datagenfop=de/abas/erp/report/print/fdf/ustva/DataGeneratorUStVa2026.java
                layname=fdf/ustva2026.pdf
                kontext=12 V-54-04
                laytyp=(102)
                aktiv=1
                row
                inmaske=mask.161
                """));

        // Second run over the same data: the file must be unchanged and each of the 14 layouts
        // reported as already present.
        assertEquals(0, run("-p", "geheim"), err);
        assertEquals(data, data());
        assertEquals(14, count(out, "bereits vorhanden"));
        assertFalse(out.contains("angelegt"));
    }

    @Test
    void oldVersionsGetTheMaskRowAndInactiveLayoutsAreLeftAlone() throws Exception {
        // With 2010r1n99 and no records, the new records get ids 1 and 2, and the UStVa layout
        // gets the inmaske row while its kontext stays empty.
        mandant("2010r1n99", "row\ninmaske=\n");
        assertEquals(0, run("-p", "geheim"), err);
        String data = data();
        assertTrue(data.contains("""
                record 88:3 1
                such=DFVUSTVA20.PDF
                name=DFV/UStSV 2020 PDF
                kanal=16005
                datagenfop=de/abas/erp/report/print/fdf/ustva/DataGeneratorDFVUStVa2020.java
                layname=fdf/dfvustva2020.pdf
                kontext=65 10089
                laytyp=(105)
                aktiv=0

                record 88:3 2
                such=USTVA20.PDF
                name=UStVa 2020 PDF-Formular
                kanal=16005
                datagenfop=de/abas/erp/report/print/fdf/ustva/DataGeneratorUStVa2020.java
                layname=fdf/ustva2020.pdf
                kontext=
                laytyp=(102)
                aktiv=0
                row
                inmaske=mask.161
                """));

        assertEquals(0, run("-p", "geheim"), err);
        assertEquals(data, data());
        assertEquals(14, count(out, "bereits vorhanden"));
    }

    @Test
    void fromVersion2010r2n00TheContextIsSetInsteadOfTheMaskRow() throws Exception {
        mandant("2010r2n00", "row\ninmaske=\n");
        assertEquals(0, run("-p", "geheim"), err);
        // From this version, kontext is set on the head and the record has no row, so aktiv=0 is
        // followed directly by the blank line.
        assertTrue(data().contains("layname=fdf/ustva2020.pdf\nkontext=12 V-54-04\nlaytyp=(102)\naktiv=0\n\n"));
    }

    @Test
    void aFailedStepCommitsNothingAndTellsWhy() throws Exception {
        // With no row block the table has no inmaske field, so the second record fails after the
        // first was saved. The transaction is never committed, so edp.txt keeps its old content.
        mandant("2010r1n99", "");
        String data = data();
        assertEquals(1, run("-p", "geheim"));
        assertTrue(out.contains("Datensatz mit der Identnummer \"1\" angelegt."));
        assertTrue(err.contains("Neuanlage des Datensatzes 2 gescheitert!"));
        assertTrue(Pattern.compile("\\[ [0-9/: ]+ \\] Table 88:3 has no field inmaske").matcher(err).find(), err);
        assertEquals(data, data());
    }

    @Test
    void optionMistakesAndAMissingMandantExitWith1() throws Exception {
        // No arguments, a port that is not a number, an unknown option, and -p without a value.
        for (String[] args : new String[][] { {}, { "-p", "geheim", "-i", "zwei" }, { "-p", "geheim", "-x" }, { "-p" } }) {
            assertEquals(1, run(args));
            assertTrue(err.contains("UStVaPDF -p password [-m mandant] [-h host] [-i port]"));
        }
        // The mandant directory does not exist, so reading edp.txt fails when the session begins.
        assertEquals(1, run("-p", "geheim", "-m", mandant.resolve("fehlt").toString()));
        assertTrue(err.contains("Fehler beim Verbindungsaufbau."));
    }
}
