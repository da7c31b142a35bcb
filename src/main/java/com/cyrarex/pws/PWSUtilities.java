package com.cyrarex.pws;

import com.utils.common5.dbms.QueryRepository;

/**
 * Portal-wide helpers.
 */
public class PWSUtilities {

    private static final String QUERY_FOLDER = "queries/";

    private static volatile QueryRepository queryRepository;

    private PWSUtilities() {
    }

    /**
     * The shared repository of named queries, loaded from the classpath folder "queries/" on the
     * first call. A loading failure throws IllegalStateException and the next call tries again.
     */
    public static QueryRepository getQueryRepository() {
        QueryRepository repository = queryRepository;
        if (repository == null) {
            synchronized (PWSUtilities.class) {
                repository = queryRepository;
                if (repository == null) {
                    repository = QueryRepository.load(QUERY_FOLDER);
                    queryRepository = repository;
                }
            }
        }
        return repository;
    }
}
