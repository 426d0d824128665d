/*
 * Reads DDL or JCL text files and writes two UTF-8 CSV files: one lists each table's primary key
 * columns, and the other lists foreign key relations with their referencing and referenced
 * columns. main validates the arguments and opens both writers. For each input file it strips
 * block and line comments, then hands the text to the primary key and foreign key extractors,
 * which append rows to the shared writers. Both extractors take CREATE TABLE statements from
 * CreateTableIter and scan each one with word-boundary helpers that return positions rather than
 * tokens. Quoted identifiers are unquoted on the way in, and values are CSV-quoted on the way out.
 */
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class DDL2CSV
{
    /**
     * Delimiters for plain word scanning: whitespace only.
     */
    private static final String spaces = " \r\n\t";
    /**
     * Whitespace plus comma, used to split column lists into names.
     */
    private static final String comma = " ,\r\n\t";
    /**
     * Whitespace plus '(' so that a keyword written against its parenthesis, as in KEY(Id), still
     * ends at the parenthesis.
     */
    private static final String opening = " (\r\n\t";

    public static void main(String[] args)
    {
        // checkArgs prints its own error and usage, so main only has to stop before any file is
        // written.
        if( ! checkArgs(args) ) {
            return;
        }

        int pkCount = 0;
        int fkCount = 0;
        // An empty folder name makes Paths.get resolve both CSV names against the current working
        // directory.
        String outputFolder = outputFolderName(args);
        Path pkPath = Paths.get(outputFolder,"PrimaryKeys.csv");
        Path fkPath = Paths.get(outputFolder,"ForeignKeys.csv");
        // Both writers stay open across all input files, so rows from every file land in one pair
        // of CSVs; an existing file is truncated and replaced.
        try( BufferedWriter pkWriter = Files.newBufferedWriter(pkPath,StandardCharsets.UTF_8) ) {
            try( BufferedWriter fkWriter = Files.newBufferedWriter(fkPath,StandardCharsets.UTF_8) ) {
                primaryKeysHeader(pkWriter);
                foreignKeysHeader(fkWriter);
                for(int f=0, flen=args.length; f < flen; f++) {
                    String fileName = args[f];
                    // checkArgs has already rejected any dash argument other than the
                    // output-folder option, so skipping it and its following value leaves only
                    // input file names.
                    if( fileName.startsWith("-") ) {
                        // output folder, skip it
                        f++;
                        continue;
                    }
                    String ddl = removeComments(fileToString(fileName));
                    pkCount += primaryKeys(ddl, pkWriter);
                    // Passing the running total plus one keeps relation ids consecutive across
                    // files: if the first file yields 3 relations, the second file's ids start at
                    // 4.
                    fkCount += foreignKeys(ddl, fkWriter, fkCount + 1);
                }
            }
        }
        catch( IOException e ) {
            throw new RuntimeException("Could not write output files into " + Paths.get(outputFolder).toAbsolutePath());
        }
        // pkCount counts tables, not key columns: a table with a two-column key adds one here but
        // writes two CSV rows.
        System.out.println(pkCount + " primary keys saved to " + pkPath.toAbsolutePath());
        System.out.println(fkCount + " relations saved to " + fkPath.toAbsolutePath());
    }

    /**
     * Single-file variant that writes only the primary key CSV, header included, and returns the
     * number of tables that have a key.
     */
    public static int extractPrimaryKeys(String ddlFileName, String outputFileName)
    {
        Path outputPath = Paths.get(outputFileName);
        String ddl = removeComments(fileToString(ddlFileName));
        try( BufferedWriter writer = Files.newBufferedWriter(outputPath,StandardCharsets.UTF_8) ) {
            primaryKeysHeader(writer);
            return primaryKeys(ddl, writer);
        }
        catch( IOException e ) {
            throw new RuntimeException("Could not write output file '" + outputPath.toAbsolutePath() + "'.");
        }
    }

    /**
     * Single-file variant for relations; ids start at 1 because the two-argument foreignKeys is
     * used.
     */
    public static int extractForeignKeys(String ddlFileName, String outputFileName)
    {
        Path outputPath = Paths.get(outputFileName);
        String ddl = removeComments(fileToString(ddlFileName));
        try( BufferedWriter writer = Files.newBufferedWriter(outputPath,StandardCharsets.UTF_8) ) {
            foreignKeysHeader(writer);
            return foreignKeys(ddl, writer);
        }
        catch( IOException e ) {
            throw new RuntimeException("Could not write output file '" + outputPath.toAbsolutePath() + "'.");
        }
    }

    //
    // Primary Keys
    //

    public static void primaryKeysHeader(BufferedWriter writer) throws IOException
    {
        writer.append("PrimaryTable,PrimaryKeyField");
        writer.newLine();
    }

    public static int primaryKeys(String ddl, BufferedWriter writer) throws IOException
    {
        // One row is written per key column, repeating the table name, while the count grows once
        // per table.
        int pkCount = 0;
        PrimaryKeyCursor cursor = new PrimaryKeyCursor(ddl);
        while( cursor.find() ) {
            for(String pkField : cursor.primaryKeyFields) {
                writer.append(quoted(cursor.tableName)).append(',').append(quoted(pkField));
                writer.newLine();
            }
            pkCount++;
        }
        return pkCount;
    }

    /**
     * Each successful find() loads the next table that has both a readable name and a PRIMARY KEY
     * column list; after the last one, tableName and primaryKeyFields are null and found is false.
     */
    public static class PrimaryKeyCursor
    {
        public CreateTableIter createIter;
        public String tableName;
        public String[] primaryKeyFields;
        public boolean found;

        public PrimaryKeyCursor(String ddl) {
            this.createIter = new CreateTableIter(ddl);
        }

        public boolean find() {
            // Statements whose name or key list cannot be parsed are skipped rather than ending
            // the search.
            for(;;) {
                if( ! createIter.hasNext() ) {
                    this.tableName = null;
                    this.primaryKeyFields = null;
                    found = false;
                    return false;
                }
                String createTable = createIter.next();
                if( extractNameAndKeys(createTable) ) {
                    return true;
                }
            }
        }

        protected boolean extractNameAndKeys(String createTable)
        {
            tableName = extractTableName(createTable);
            primaryKeyFields = extractPrimaryKeys(createTable);
            found = tableName != null && primaryKeyFields != null;
            return found;
        }

        /**
         * Example: for "CREATE TABLE dbo.Orders (Id INT)", the first '(' at or after index 13 is
         * at 24, and skipping two words leaves position 12. The next word is dbo.Orders, and its
         * last segment, Orders, is returned.
         */
        protected String extractTableName(String createTable)
        {
            int parenPos = createTable.indexOf('(',13);
            if( parenPos == -1 ) {
                return null;
            }
            int wordPos = DDL2CSV.skipWordCount(createTable, 0, parenPos, DDL2CSV.spaces, 2);
            wordPos = DDL2CSV.wordBegin(createTable, wordPos, parenPos, DDL2CSV.spaces);
            // Only whitespace between TABLE and '(' means there is no name, and null makes the
            // cursor skip this statement.
            if( wordPos == parenPos ) {
                return null;
            }
            // Starting at wordPos + 1 is fine because wordBegin already showed that character is
            // not whitespace; the name ends at whitespace or at the '('.
            int wordStop = DDL2CSV.wordEnd(createTable, wordPos + 1, parenPos, DDL2CSV.spaces);
            return DDL2CSV.unquotedLastSegment(createTable.substring(wordPos,wordStop));
        }

        /**
         * Tries to read a PRIMARY KEY clause at every P or p after the first '('. The first clause
         * that yields columns wins, so any later one in the same statement is ignored.
         */
        protected String[] extractPrimaryKeys(String createTable)
        {
            int parenPos = createTable.indexOf('(',13);
            if( parenPos == -1 ) {
                return null;
            }
            int last = createTable.length();
            while( parenPos < last ) {
                char c = createTable.charAt(parenPos);
                if( c == 'P' || c == 'p' ) {
                    String[] fields = findKeys(createTable, parenPos, last);
                    if( fields != null ) {
                        return fields;
                    }
                }
                parenPos++;
            }
            return null;
        }

        protected String[] findKeys(String createTable, int start, int stop)
        {
            // A column-level "Id INT PRIMARY KEY," fails below because a comma, not '(', follows
            // KEY; the outer scan then moves on.
            int ppos = DDL2CSV.skipWord(createTable, start, stop, DDL2CSV.spaces, "PRIMARY", true);
            if( ppos == start ) {
                return null;
            }
            start = ppos;
            ppos = DDL2CSV.skipWord(createTable, start, stop, DDL2CSV.opening, "KEY", true);
            if( ppos == start ) {
                return null;
            }
            start = ppos;
            ppos = DDL2CSV.wordBegin(createTable, start, stop, DDL2CSV.spaces);
            if( ppos != stop && createTable.charAt(ppos) == '(' ) {
                ArrayList<String> fields = new ArrayList<>();
                // The column list ends at the first ')' after '('. Example: PRIMARY KEY ("Id",
                // Code) gives Id and Code.
                int epos = createTable.indexOf(')',ppos+1);
                int wStart, wStop;
                // Each pass finds the next non-separator, ends the word at the next separator and
                // continues from there; the loop stops when only separators remain before ')'.
                for(ppos++; (wStart=DDL2CSV.wordBegin(createTable, ppos, epos, DDL2CSV.comma)) < epos; ppos=wStop) {
                    wStop = DDL2CSV.wordEnd(createTable, wStart+1, epos, DDL2CSV.comma);
                    fields.add(DDL2CSV.unquoted(createTable.substring(wStart,wStop)));
                }
                // An empty list such as "PRIMARY KEY ()" yields null, so the scan keeps looking.
                return fields.isEmpty() ? null : fields.toArray(new String[fields.size()]);
            }
            return null;
        }
    }

    //
    // Foreign Keys
    //

    public static void foreignKeysHeader(BufferedWriter writer) throws IOException
    {
        writer.append("RelationShipId,ForeignKeyTable,ForeignKeyField,PrimaryKeyTable,PrimaryKeyField");
        writer.newLine();
    }

    public static int foreignKeys(String ddl, BufferedWriter writer) throws IOException
    {
        return foreignKeys(ddl, writer, 1);
    }

    /**
     * offset is the id of the first relation found. Every row of one composite key shares that id,
     * and the return value counts relations, not rows.
     */
    public static int foreignKeys(String ddl, BufferedWriter writer, int offset) throws IOException
    {
        int fkCount = 0;

        ForeignKeyCursor cursor = new ForeignKeyCursor(ddl);
        while( cursor.find() ) {
            String relationId = String.valueOf(offset + fkCount);
            // findForeignKeys rejects unequal column counts, so index p pairs each referencing
            // column with its referenced column.
            for(int p=0, plen=cursor.foreignFields.length; p < plen; p++) {
                writer.append(relationId).append(',');
                writer.append(quoted(cursor.foreignTableName)).append(',');
                writer.append(quoted(cursor.foreignFields[p])).append(',');
                writer.append(quoted(cursor.primaryTableName)).append(',');
                writer.append(quoted(cursor.primaryFields[p]));
                writer.newLine();
            }
            fkCount++;
        }
        return fkCount;
    }

    /**
     * Keeps its position inside the current statement so that one CREATE TABLE can yield several
     * relations. createTable is the statement being scanned, createTableIdx is where the next
     * search starts, and foreignTableName is that statement's own table.
     */
    public static class ForeignKeyCursor
    {
        public CreateTableIter createIter;
        public String createTable;
        public int createTableIdx;
        public String foreignTableName;
        public String primaryTableName;
        public String[] foreignFields;
        public String[] primaryFields;
        public boolean found;

        public ForeignKeyCursor(String ddl) {
            this.createIter = new CreateTableIter(ddl);
        }

        public boolean find() {
            for(;;) {
                // The current statement is tried first, and the next statement is fetched only
                // when it has no further foreign key; on the first call createTable is null, so
                // this falls straight through to fetching.
                if( nextForeignKey() ) {
                    return true;
                }
                if( ! createIter.hasNext() ) {
                    this.foreignTableName = this.primaryTableName = null;
                    this.foreignFields = this.primaryFields = null;
                    found = false;
                    return false;
                }
                createTable = createIter.next();
                createTableIdx = 0;
                // A statement whose name cannot be read leaves createTable null, which makes the
                // next nextForeignKey call return false so the statement is skipped.
                extractForeignTableName();
            }
        }

        protected void extractForeignTableName()
        {
            int parenPos = createTable.indexOf('(',13);
            if( parenPos == -1 ) {
                createTable = null;
                return;
            }
            int wordPos = DDL2CSV.skipWordCount(createTable, 0, parenPos, DDL2CSV.spaces, 2);
            wordPos = DDL2CSV.wordBegin(createTable, wordPos, parenPos, DDL2CSV.spaces);
            if( wordPos == parenPos ) {
                createTable = null;
                return;
            }
            int wordStop = DDL2CSV.wordEnd(createTable, wordPos + 1, parenPos, DDL2CSV.spaces);
            foreignTableName = DDL2CSV.unquotedLastSegment(createTable.substring(wordPos,wordStop));
            // Searching resumes just inside the column list, so the table name itself is never
            // scanned for keywords.
            createTableIdx = parenPos + 1;
        }

        /**
         * Tries a full clause at each F or f from the resume position; a success moves
         * createTableIdx past that clause.
         */
        protected boolean nextForeignKey()
        {
            if( createTable == null ) {
                return false;
            }
            int start = createTableIdx;
            int last = createTable.length();
            while( start < last ) {
                char c = createTable.charAt(start);
                if( (c == 'F' || c == 'f') && findForeignKeys(start, last) ) {
                    return true;
                }
                start++;
            }
            return false;
        }

        /**
         * Example: "FOREIGN KEY (CustId) REFERENCES sales.Customer (Id)" sets foreignFields to
         * CustId, primaryTableName to Customer and primaryFields to Id. Any other shape returns
         * false, and the caller retries from the next character.
         */
        protected boolean findForeignKeys(int start, int stop)
        {
            int ppos = DDL2CSV.skipWord(createTable, start, stop, DDL2CSV.spaces, "FOREIGN", true);
            if( ppos == start ) {
                return false;
            }
            start = ppos;
            ppos = DDL2CSV.skipWord(createTable, start, stop, DDL2CSV.opening, "KEY", true);
            if( ppos == start ) {
                return false;
            }
            start = ppos;
            ppos = DDL2CSV.wordBegin(createTable, start, stop, DDL2CSV.spaces);
            if( ppos == stop || createTable.charAt(ppos) != '(' ) {
                return false;
            }
            ArrayList<String> fields = new ArrayList<>();
            // The pre-increment moves ppos past '(' before both the ')' search and the first word
            // search.
            int epos = createTable.indexOf(')',++ppos);
            int wStart, wStop;
            for(; (wStart=DDL2CSV.wordBegin(createTable, ppos, epos, DDL2CSV.comma)) < epos; ppos=wStop) {
                wStop = DDL2CSV.wordEnd(createTable, wStart+1, epos, DDL2CSV.comma);
                fields.add(DDL2CSV.unquoted(createTable.substring(wStart,wStop)));
            }
            if( fields.isEmpty() ) {
                return false;
            }
            foreignFields = fields.toArray(new String[fields.size()]);
            fields.clear();

            // The next '(' after the referencing columns bounds the search for REFERENCES and the
            // table name.
            start = epos + 1;
            epos = createTable.indexOf('(',start);
            ppos = DDL2CSV.skipWord(createTable, start, epos, DDL2CSV.spaces, "REFERENCES", true);
            if( ppos == start ) {
                return false;
            }
            start = ppos;
            ppos = DDL2CSV.wordBegin(createTable, start, epos, DDL2CSV.spaces);
            if( ppos == epos ) {
                return false;
            }
            wStop = DDL2CSV.wordEnd(createTable, ppos + 1, epos, DDL2CSV.spaces);
            // The referenced table must be the only word between REFERENCES and '('; anything else
            // in between rejects the clause.
            if( DDL2CSV.wordBegin(createTable, wStop, epos, DDL2CSV.spaces) != epos ) {
                return false;
            }
            this.primaryTableName = DDL2CSV.unquotedLastSegment(createTable.substring(ppos,wStop));
            ppos = epos;
            epos = createTable.indexOf(')',ppos+1);
            // Starting at ppos + 1 steps over the '(' on the first pass; on later passes ppos is a
            // word end, so the step only skips a separator.
            for(; (wStart=DDL2CSV.wordBegin(createTable, ppos+1, epos, DDL2CSV.comma)) < epos; ppos=wStop) {
                wStop = DDL2CSV.wordEnd(createTable, wStart+1, epos, DDL2CSV.comma);
                fields.add(DDL2CSV.unquoted(createTable.substring(wStart,wStop)));
            }
            // A count different from the referencing side rejects the clause, which keeps the two
            // arrays index-aligned for the writer.
            if( fields.size() != foreignFields.length ) {
                return false;
            }
            this.primaryFields = fields.toArray(new String[fields.size()]);
            fields.clear();
            // The next search starts after the referenced column list.
            createTableIdx = epos + 1;
            found = true;
            return true;
        }
    }

    //
    // Create Table Iterator
    //

    public static class CreateTableIter implements Iterator<String>
    {
        public String ddl;
        /**
         * Position where hasNext starts searching; next moves it to the end of the returned
         * statement, so no statement is returned twice.
         */
        public int idx = 0;
        public int length;
        /**
         * Bounds of a statement found by hasNext but not yet returned by next, or -1 when nothing
         * is pending; this lets repeated hasNext calls return true without rescanning.
         */
        public int startIdx;
        public int stopIdx;

        public CreateTableIter(String ddl) {
            this.ddl = ddl;
            this.length = ddl.length();
            this.stopIdx = -1;
            this.startIdx = -1;
        }

        public boolean hasNext() {
            if( startIdx != -1 ) {
                return true;
            }
            // The search uses a local copy, so a failed search leaves idx unchanged.
            int idx = this.idx, last = this.length;
            while( idx < last ) {
                char c = ddl.charAt(idx);
                // Only a C or c can begin CREATE, so other characters skip the keyword test.
                if( (c == 'C' || c == 'c') && setInterval(idx) ) {
                    return true;
                }
                idx++;
            }
            return false;
        }

        private boolean setInterval(int start)
        {
            int ppos = DDL2CSV.skipWord(ddl, start, length, DDL2CSV.spaces, "CREATE", true);
            if( ppos == start ) {
                return false;
            }
            int tablePos = ppos;
            ppos = DDL2CSV.skipWord(ddl, tablePos, length, DDL2CSV.spaces, "TABLE", true);
            // The statement must read CREATE then TABLE, each ending at whitespace, and start is
            // the position of the C.
            return ppos != tablePos && findEnd(start, ppos);
        }

        /**
         * The first '(' after TABLE opens the column list, and the statement ends just after its
         * matching ')'. Example: "CREATE TABLE T (a INT, CHECK (a > 0))" ends after the second ')'
         * because the nested pair is counted.
         */
        private boolean findEnd(int startKeyPos, int stopKeyPos)
        {
            stopKeyPos = ddl.indexOf('(',stopKeyPos);
            // With no '(' or an unbalanced one, hasNext keeps scanning from the next character.
            if( stopKeyPos == -1 || (stopKeyPos = findClosing(stopKeyPos+1)) == -1 ) {
                return false;
            }
            startIdx = startKeyPos;
            stopIdx = stopKeyPos;
            return true;
        }

        private int findClosing(int idx)
        {
            // idx starts just after the opening '(' at depth 1; the result is one past the
            // matching ')', so it serves directly as a substring end.
            int last = length, opened = 1;
            while( idx < last ) {
                char c = ddl.charAt(idx++);
                if( c == '(' ) {
                    opened++;
                } else if( c == ')' ) {
                    if( opened == 1 ) {
                        return idx;
                    }
                    opened--;
                }
            }
            return -1;
        }

        public String next() {
            // next also works without a prior hasNext call; the text returned runs from CREATE
            // through the closing ')'.
            if( (startIdx == -1) && ! hasNext() ) {
                throw new NoSuchElementException();
            }
            String create = ddl.substring(startIdx, stopIdx);
            startIdx = -1;
            idx = stopIdx;
            stopIdx = -1;
            return create;
        }
    }

    //
    // Arguments
    //

    private static boolean checkArgs(String[] args)
    {
        int last = args.length;
        if( last == 0 ) {
            return error("Mandatory argument missing: DDL or JCL file name."); // args: [-of, outputFolder] DDLorJCL+
        }
        // Arguments are checked in order, and the first problem stops the check. Only an option
        // with no input file still passes, giving CSVs that hold just their headers.
        for(int f=0; f < last; f++) {
            String arg = args[f];
            if( isOutputFolderArg(arg) ) {
                // A trailing option with no value yields "", which checkOutputFolder reports as
                // missing.
                String outputFolder = ++f < last ? args[f] : "";
                if( ! checkOutputFolder(outputFolder) ) {
                    return false;
                }
            } else if( arg.startsWith("-") ) {
                return error("Wrong argument " + arg);
            } else if( !checkInputFile(arg) ) {
                return false;
            }
        }
        return true;
    }

    private static boolean isOutputFolderArg(String arg)
    {
        // This is a case-insensitive prefix test, so any argument beginning with -of counts as the
        // option.
        return startsWithIgnoreCase(arg,"-of") || startsWithIgnoreCase(arg,"--OutputFolder");
    }

    private static boolean startsWithIgnoreCase(String str, String prefix)
    {
        // regionMatches returns false when str is shorter than prefix, so no separate length check
        // is needed.
        return str.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    private static boolean checkOutputFolder(String outputFolder)
    {
        if( outputFolder == null || outputFolder.isEmpty() ) {
            return error("Missing output folder argument");
        }
        Path outputDir = getPath(outputFolder);
        if( outputDir == null ) {
            return error("Invalid path '" + outputFolder + "'");
        }
        // The folder must already exist and be a directory; nothing is created.
        if( ! Files.exists(outputDir) ) {
            return error("Ouput folder '" + outputFolder + "' does not exist");
        }
        if( ! Files.isDirectory(outputDir) ) {
            return error("Output folder '" + outputFolder + "' does not exist");
        }
        return true;
    }

    private static boolean checkInputFile(String fileName)
    {
        Path inputFile = getPath(fileName);
        if( inputFile == null ) {
            return error("Invalid path '" + fileName + "'");
        }
        if( ! Files.exists(inputFile) ) {
            return error("Invalid input file name '" + fileName + "': does not exist");
        }
        if( ! Files.isReadable(inputFile) ) {
            return error("Invalid input file name '" + fileName + "': is not readeable");
        }
        if( Files.isDirectory(inputFile) ) {
            return error("Invalid input file '" + fileName + "': is a directory");
        }
        return true;
    }

    private static Path getPath(String str)
    {
        try {
            // Returns null instead of throwing, so callers can print a usage error for a malformed
            // path.
            return Paths.get(str);
        }
        catch( InvalidPathException e ) {
        }
        return null;
    }

    private static String outputFolderName(String args[])
    {
        // Stopping one before the end guarantees args[f+1] exists. If the option is repeated, the
        // first occurrence wins here.
        int last = args.length - 1;
        for(int f=0; f < last; f++) {
            if( isOutputFolderArg(args[f]) ){
                return args[f+1];
            }
        }
        return "";
    }

    private static boolean error(String message)
    {
        // The message goes to standard error and usage to standard output; the false result lets
        // validators write return error(...).
        System.err.print("Error: ");
        System.err.println(message);
        showUsage();
        return false;
    }

    private static void showUsage()
    {
        System.out.println("Usage:");
        System.out.println("java DDL2CSV [-of|--OutputFolder OUTPUT_FOLDER_NAME] DDL_OR_JCL_FILENAME*");
        System.out.println("If no output folder is set, the current working directory is used.");
        System.out.println("Input files must contain valid DDL or JCL in UTF8 format.");
        System.out.println("On success, two CSV files in UTF8 format are created in the output folder: 'PrimaryKeys.csv' and 'ForeignKeys.csv'.");
        System.out.println("Content of the two output files is replaced if they already exist.");
    }

    //
    // Removing Comments
    //

    private static String removeComments(String ddl)
    {
        return removeLineComments(removeBlockComments(ddl));
    }

    private static String removeBlockComments(String ddl)
    {
        // The first comment's bounds size the buffer, and the same array is refilled for each
        // later match.
        int[] comment = nextBlockComment(ddl,0,null);
        if( comment == null ) {
            return ddl;
        }
        int copyFrom = 0;
        StringBuilder ddl2 = new StringBuilder(ddl.length()-comment[1]+comment[0]);
        do {
            ddl2.append(ddl, copyFrom, comment[0]);
            copyFrom = comment[1];
        } while( nextBlockComment(ddl,copyFrom,comment) != null );
        return ddl2.append(ddl, copyFrom, ddl.length()).toString();
    }

    private static int[] nextBlockComment(String ddl, int pos, int[] pair)
    {
        int start;
        while( (start=ddl.indexOf("/*",pos)) != -1 ) {
            int stop = ddl.indexOf("*/",start+2);
            if( stop == -1 ) {
                return null;
            }
            // jcl comment workaround
            if( nextJclLine(ddl, start+2) <= stop && nextJclLine(ddl, start+2) != -1 ) {
                pos = nextJclLine(ddl, start+2) + 2;
            } else {
                if( pair != null ) {
                    pair[0] = start;
                    pair[1] = stop+2;
                    return pair;
                }
                return new int[]{start, stop+2};
            }
        }
        return null;
    }

    private static int nextJclLine(String ddl, int pos)
    {
        // A "//" counts only at the very start of the text or right after a CR or LF.
        while( (pos=ddl.indexOf("//",pos)) != -1 ) {
            if( pos == 0 ) {
                return pos;
            } else if( eol(ddl.charAt(pos-1)) ) {
                return pos;
            }
            pos++;
        }
        return -1;
    }

    private static String removeLineComments(String ddl)
    {
        // Each "--" is removed through the end of its line, but the line break is kept so
        // following lines stay separated; a comment running to the end of the text drops
        // everything after it.
        int pos = ddl.indexOf("--");
        if( pos == -1 ) {
            return ddl;
        }
        int start = 0, last = ddl.length();
        StringBuilder ddl2 = new StringBuilder(last);
        do {
            ddl2.append(ddl, start, pos);
            if( (pos+=2) == last ) {
                return ddl2.toString();
            }
            while( ! eol(ddl.charAt(pos)) ) {
                if( ++pos == last ) {
                    return ddl2.toString();
                }
            }
            // start points at the CR or LF, which is copied with the next chunk.
            start = pos;
        } while( (pos=ddl.indexOf("--",pos)) != -1 );
        return ddl2.append(ddl, start, ddl.length()).toString();
    }

    private static boolean eol(char c)
    {
        return c == '\r' || c == '\n';
    }

    //
    // File to String
    //

    public static String fileToString(String fileName)
    {
        try {
            // Reads the whole file at once and decodes it as UTF-8; any failure, such as a missing
            // file, becomes an unchecked exception naming the file.
            Path path = Paths.get(fileName);
            byte[] bytes = Files.readAllBytes(path);
            return new String(bytes, StandardCharsets.UTF_8);
        }
        catch( Exception e ) {
            throw new RuntimeException("Could not read file '" + fileName + "' (UTF8 assumed).");
        }
    }

    //
    // Words
    //

    private static int wordBegin(String str, int start, int stop, String spaces)
    {
        // Returns the first index in [start, stop) whose character is not a delimiter, or stop
        // when there is none; callers treat stop as no word.
        for(int p=start; p < stop; p++) {
            if( spaces.indexOf(str.charAt(p)) == -1 ) {
                return p;
            }
        }
        return stop;
    }

    private static int wordEnd(String str, int start, int stop, String spaces)
    {
        // Mirror of wordBegin: returns the first delimiter at or after start, or stop, so the word
        // runs up to but not including it.
        for(int p=start; p < stop; p++) {
            if( spaces.indexOf(str.charAt(p)) != -1 ) {
                return p;
            }
        }
        return stop;
    }

    private static int skipWordCount(String str, int start, int stop, String spaces, int count)
    {
        // Returns the position just after the count-th word; with fewer words it returns start
        // unchanged, so a partial skip is never reported. Example: on "CREATE TABLE dbo.Orders ("
        // two words end at 12.
        int pos = start;
        for(int c=0; c < count; c++) {
            pos = wordBegin(str, pos, stop, spaces);
            if( pos == stop ) {
                return start;
            }
            pos = wordEnd(str, pos+1, stop, spaces);
        }
        return pos;
    }

    private static int skipWord(String str, int start, int stop, String spaces, String word, boolean ignoreCase)
    {
        // Returns the index after the next word when it matches, otherwise start, and callers
        // detect failure by comparing with start. The token is compared with the beginning of word
        // over the token's length, ignoring case when asked.
        int pos = wordBegin(str, start, stop, spaces);
        if( pos == stop ) {
            return start;
        }
        int wStop = wordEnd(str, pos, stop, spaces);
        if( str.regionMatches(ignoreCase, pos, word, 0, wStop-pos) ) {
            return wStop;
        }
        return start;
    }

    //
    // Quoting
    //

    private static final String quoted(String str)
    {
        // Text without quotes or commas is returned unchanged, text with a comma is wrapped in
        // quotes, and text with quotes has each one doubled inside wrapping quotes. Example: a"b
        // becomes "a""b".
        int idx = str.indexOf('"');
        int last = str.length();
        if( idx == -1 ) {
            if( str.indexOf(',') == -1 ) {
                return str;
            }
            return new StringBuilder(last+2).
                append('"').append(str).append('"').toString();
        }
        StringBuilder quotedStr = new StringBuilder(last+5);
        int start = 0;
        quotedStr.append('"');
        do {
            // Appending up to and including the quote, then one more, doubles it.
            quotedStr.append(str,start,idx+1).append('"');
            start = idx + 1;
        } while( (idx=str.indexOf('"',start)) != -1 );
        return quotedStr.append(str,start,last).append('"').toString();
    }

    private static final String unquoted(String str)
    {
        int last = str.length();
        // Only a value that both starts and ends with a quote is changed: its outer quotes are
        // dropped and each doubled quote inside becomes one. Example: "My""T" becomes My"T.
        if( last < 2 || str.charAt(0) != '"' || str.charAt(last-1) != '"' ) {
            return str;
        }
        str = str.substring(1,last-1);
        int idx = str.indexOf('"');
        if( idx == -1 ) {
            return str;
        }
        // last now holds the length of the inner string.
        last -= 2;
        StringBuilder uqStr = new StringBuilder(last);
        uqStr.append(str,0,idx);
        while( idx < last ) {
            char c = str.charAt(idx++);
            if( c == '"' && idx < last && str.charAt(idx) == '"' ) {
                uqStr.append('"');
                idx++;
            } else {
                uqStr.append(c);
            }
        }
        return uqStr.toString();
    }

    private static final String unquotedLastSegment(String str)
    {
        return unquoted(lastSegment(str));
    }

    private static final String lastSegment(String str)
    {
        // Returns the part after the last dot, so dbo.Orders gives Orders. Text ending in a quote
        // goes to lastQuotedWord, since a quoted part may itself contain dots. A trailing dot, no
        // dot or fewer than two characters returns the text unchanged.
        int last = str.length();
        if( last < 2 ) {
            return str;
        }
        if( str.charAt(last-1) == '"' ) {
            return lastQuotedWord(str);
        }
        int idx = str.lastIndexOf('.');
        if( idx == -1 || idx == last - 1 ) {
            return str;
        }
        return str.substring(idx+1);
    }

    private static final String lastQuotedWord(String str)
    {
        // Walks back from just before the closing quote, stepping over doubled pairs, to find the
        // opening quote. Example: for "dbo"."My""T" the pair at 9 and 10 is skipped, and the quote
        // at 6 gives "My""T".
        int last = -1;
        int idx = str.length() - 2;
        while( (idx=str.lastIndexOf('"',idx)) != -1 ) {
            if( idx == 0 || str.charAt(idx-1) != '"' ) {
                last = idx;
                break;
            }
            idx -= 2;
        }
        if( last != -1 ) {
            return str.substring(last);
        }
        // When no opening quote is found, the text after the last dot is returned, or the whole
        // text when there is no dot.
        return str.substring(str.lastIndexOf('.')+1);
    }
}
