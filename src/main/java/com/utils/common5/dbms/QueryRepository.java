package com.utils.common5.dbms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Named SQL texts. A classpath folder holds files.txt, which lists one file name per non-blank
 * line; each listed file is a Java XML-properties document whose entries map a query name to its
 * SQL. All files are loaded into one repository, and a name may appear in only one file.
 */
public class QueryRepository {

    private static final String FILE_LIST = "files.txt";

    private Map<String, Query> queries = new HashMap<String, Query>();

    private QueryRepository() {
    }

    /**
     * Loads the files listed in folder/files.txt from the classpath. The folder is given without
     * a leading slash, e.g. "queries/". A missing file, a malformed one or a name defined twice
     * throws IllegalStateException.
     */
    public static QueryRepository load(String folder) {
        String prefix = folder.endsWith("/") ? folder : folder + "/";
        ClassLoader loader = QueryRepository.class.getClassLoader();
        QueryRepository repository = new QueryRepository();
        Map<String, String> sources = new HashMap<String, String>();
        for (String fileName : readFileList(loader, prefix + FILE_LIST)) {
            String resource = prefix + fileName;
            Properties properties = new Properties();
            InputStream in = loader.getResourceAsStream(resource);
            if (in == null) {
                throw new IllegalStateException("Query file " + resource + " not found on the classpath");
            }
            try {
                properties.loadFromXML(in);
            } catch (IOException e) {
                throw new IllegalStateException("Query file " + resource + " cannot be read: " + e.getMessage(), e);
            } finally {
                closeQuietly(in);
            }
            for (String name : properties.stringPropertyNames()) {
                if (sources.containsKey(name)) {
                    throw new IllegalStateException("Query " + name + " is defined in both "
                            + sources.get(name) + " and " + resource);
                }
                sources.put(name, resource);
                repository.queries.put(name, new Query(name, properties.getProperty(name).trim()));
            }
        }
        return repository;
    }

    /**
     * The shared query of that name; callers clone it before adding text. An unknown name throws
     * IllegalArgumentException.
     */
    public Query getQuery(String name) {
        Query query = queries.get(name);
        if (query == null) {
            throw new IllegalArgumentException("Unknown query: " + name);
        }
        return query;
    }

    private static List<String> readFileList(ClassLoader loader, String resource) {
        InputStream in = loader.getResourceAsStream(resource);
        if (in == null) {
            throw new IllegalStateException("Query file list " + resource + " not found on the classpath");
        }
        List<String> names = new ArrayList<String>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // a byte-order mark at the start of the file is not part of the name
                line = line.replace("\uFEFF", "").trim();
                if (!line.isEmpty()) {
                    names.add(line);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Query file list " + resource + " cannot be read: " + e.getMessage(), e);
        } finally {
            closeQuietly(in);
        }
        return names;
    }

    private static void closeQuietly(InputStream in) {
        try {
            in.close();
        } catch (IOException e) {
            // nothing to do: the content is already read
        }
    }
}
