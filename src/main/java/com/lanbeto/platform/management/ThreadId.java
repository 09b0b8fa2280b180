/*
 * Keeps a display name and a work kind for each thread in thread-local storage. initialize sets
 * both for the calling thread and the getters read them back, with the name defaulting to the Java
 * thread name.
 */
package com.lanbeto.platform.management;

/**
 * The identity of the current thread in the deploy tool's output: a name and the kind of work
 * the thread does. A thread that never called initialize is named after its Java thread.
 */
class ThreadId
{
    enum ThreadType
    {
        MAIN, RESET, CLEANUP, NODE
    }

    /**
     * Register the current thread.
     *
     * @param id   Name shown in the output
     * @param type Kind of work the thread does
     */
    static void initialize(String id, ThreadType type)
    {
        m_id.set(id);
        m_type.set(type);
    }

    /**
     * @return the name of the current thread
     */
    static String getId()
    {
        String id = m_id.get();
        return id != null ? id : Thread.currentThread().getName();
    }

    /**
     * @return the kind of the current thread, null if it never called initialize
     */
    static ThreadType getType()
    {
        return m_type.get();
    }

    /**
     * These values are never removed here, so a pooled thread keeps its last registration until
     * initialize runs on it again.
     */
    private static final ThreadLocal<String> m_id = new ThreadLocal<>();
    private static final ThreadLocal<ThreadType> m_type = new ThreadLocal<>();
}
