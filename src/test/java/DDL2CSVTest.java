/*
 * Tests DDL2CSV by writing DDL and JCL text into a JUnit temporary directory and checking the
 * primary-key and foreign-key CSV files it produces. The command-line tests go through run, which
 * captures stdout and stderr from main. The other two tests call the single-file extract methods
 * directly and compare the returned count and the written lines with the shared expected lists.
 * @TempDir gives each test a fresh directory, so file names can repeat across tests.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DDL2CSVTest
{
    // no primary key in "note" (its key is in a block comment), a two-column primary key,
    // a two-column foreign key, a foreign key with no column list and one with one column too many (both left out),
    // and one in a line comment
    private static final String DDL = String.join("\n",
        "CREATE TABLE sales.customer (",
        "    id INTEGER NOT NULL,",
        "    region CHAR(2) NOT NULL,",
        "    PRIMARY KEY (id, region)",
        ");",
        "CREATE TABLE note (",
        "    text VARCHAR(80)",
        "    /* , PRIMARY KEY (text) */",
        ");",
        "CREATE TABLE sales.\"ord\"\"er,s\" (",
        "    \"no\" INTEGER NOT NULL,",
        "    cust_id INTEGER,",
        "    cust_region CHAR(2),",
        "    FOREIGN KEY (cust_id) REFERENCES customer,",
        "    total NUMERIC(9),",
        "    PRIMARY KEY (\"no\"),",
        "    FOREIGN KEY (cust_id, cust_region) REFERENCES sales.customer (id, region),",
        "    FOREIGN KEY (cust_id) REFERENCES customer (id, region)",
        "    -- , FOREIGN KEY (cust_id) REFERENCES note (text)",
        ");");

    // the first /* is a JCL delimiter: the DDL of STEP2 is still read
    private static final String JCL = String.join("\n",
        "//DDLJOB   JOB (ACCT),'DDL',CLASS=A",
        "//STEP1    EXEC PGM=IKJEFT01",
        "//SYSIN    DD *",
        "CREATE TABLE \"it,em\" (id INTEGER NOT NULL, PRIMARY KEY (id));",
        "/*",
        "//STEP2    EXEC PGM=IKJEFT01",
        "//SYSIN    DD *",
        "CREATE TABLE line (",
        "    item_id INTEGER NOT NULL,",
        "    PRIMARY KEY (item_id),",
        "    FOREIGN KEY (item_id) REFERENCES \"it,em\" (id)",
        "    /* , FOREIGN KEY (item_id) REFERENCES note (text) */",
        ");",
        "/*",
        "");

    /**
     * Holds a header, then one row per key column, with the table name and no schema. A name
     * holding a comma or a quote is written CSV-quoted with the quote doubled, as in "ord""er,s".
     * The name no is written bare, since it holds neither.
     */
    private static final List<String> PRIMARY_KEYS = List.of(
        "PrimaryTable,PrimaryKeyField",
        "customer,id",
        "customer,region",
        "\"ord\"\"er,s\",no");

    /**
     * Both columns of the two-column key share RelationShipId 1, so the id counts relations, not
     * rows.
     */
    private static final List<String> FOREIGN_KEYS = List.of(
        "RelationShipId,ForeignKeyTable,ForeignKeyField,PrimaryKeyTable,PrimaryKeyField",
        "1,\"ord\"\"er,s\",cust_id,customer,id",
        "1,\"ord\"\"er,s\",cust_region,customer,region");

    @TempDir
    Path dir;

    @Test
    public void commandLineWritesBothFilesForDdlAndJcl() throws IOException
    {
        Path ddl = Files.writeString(dir.resolve("model.sql"), DDL);
        Path jcl = Files.writeString(dir.resolve("model.jcl"), JCL);

        // -of names the output directory, and every argument after it is an input file.
        String[] printed = run("-of", dir.toString(), ddl.toString(), jcl.toString());

        // Counts are per table and per relation, not per row. The DDL has 2 tables with a primary
        // key and the JCL has 2, giving 4. Each file adds one relation, giving 2.
        assertTrue(printed[0].contains("4 primary keys saved to "), printed[0]);
        assertTrue(printed[0].contains("2 relations saved to "), printed[0]);
        // The JCL rows must follow the DDL rows, matching the order of the input arguments. The
        // relation read from the JCL must get id 2.
        assertEquals(concat(PRIMARY_KEYS, "\"it,em\",id", "line,item_id"), Files.readAllLines(dir.resolve("PrimaryKeys.csv")));
        assertEquals(concat(FOREIGN_KEYS, "2,line,item_id,\"it,em\",id"), Files.readAllLines(dir.resolve("ForeignKeys.csv")));
    }

    @Test
    public void wrongArgumentsPrintErrorAndWriteNothing() throws IOException
    {
        Path out = Files.createDirectory(dir.resolve("out"));
        // The cases are: no arguments, an unknown option, -of with no directory, a missing output
        // directory, a missing input file, and a directory given as input.
        String[][] wrong = {
            {},
            {"-of", out.toString(), "-x"},
            {"-of"},
            {"-of", out.resolve("missing").toString()},
            {"-of", out.toString(), out.resolve("missing.sql").toString()},
            {"-of", out.toString(), dir.toString()},
        };
        for(String[] args : wrong) {
            String[] printed = run(args);
            assertTrue(printed[1].startsWith("Error: "), String.join(" ", args) + ": " + printed[1]);
            assertTrue(printed[0].startsWith("Usage:"), printed[0]);
            // The output directory must stay empty in every case, so no CSV may be started before
            // the arguments are checked.
            assertEquals(0, out.toFile().list().length, String.join(" ", args));
        }
    }

    @Test
    public void extractPrimaryKeysWritesOneFile() throws IOException
    {
        Path ddl = Files.writeString(dir.resolve("model.sql"), DDL);
        Path csv = dir.resolve("pk.csv");

        // The returned 2 counts tables, while the file gets three data rows.
        assertEquals(2, DDL2CSV.extractPrimaryKeys(ddl.toString(), csv.toString()));
        assertEquals(PRIMARY_KEYS, Files.readAllLines(csv));
    }

    @Test
    public void extractForeignKeysWritesOneFile() throws IOException
    {
        Path ddl = Files.writeString(dir.resolve("model.sql"), DDL);
        Path csv = dir.resolve("fk.csv");

        // One relation is counted, although it spans two rows.
        assertEquals(1, DDL2CSV.extractForeignKeys(ddl.toString(), csv.toString()));
        assertEquals(FOREIGN_KEYS, Files.readAllLines(csv));
    }

    private static List<String> concat(List<String> lines, String... more)
    {
        // The list is copied because List.of lists cannot be changed.
        List<String> all = new java.util.ArrayList<>(lines);
        all.addAll(List.of(more));
        return all;
    }

    // runs main and returns what it printed on stdout and stderr
    private static String[] run(String... args)
    {
        // The original streams are kept so that finally restores them even if main throws, and
        // later tests keep printing to the console.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
        // Autoflush makes everything printed reach the buffers before they are read. UTF-8 is used
        // here to match the decoding below.
        System.setOut(new PrintStream(outBytes, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(errBytes, true, StandardCharsets.UTF_8));
        try {
            DDL2CSV.main(args);
        }
        finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Index 0 holds stdout and index 1 holds stderr.
        return new String[]{ outBytes.toString(StandardCharsets.UTF_8), errBytes.toString(StandardCharsets.UTF_8) };
    }
}
