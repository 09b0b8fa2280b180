/*
 * A fixed set of coordinator command words. Each constant stores its wire word and toString
 * returns it, so concatenating a constant yields exactly the word that is sent.
 */
package com.lanbeto.platform.management;

/**
 * The text commands sent to a node's coordinator. toString returns the word sent on the wire.
 */
enum CoordinatorCommand
{
    AUTHENTICATE("authenticate"),
    FILE_ACCESS("fileaccess"),
    DEFINE_MACRO("definemacro"),
    LOAD_SPEC("loadspec"),
    UNLOAD_SPEC("unloadspec"),
    START_ENGINE("startengine"),
    ENGINE_STATUS("enginestatus");

    @Override
    public String toString()
    {
        return m_value;
    }

    CoordinatorCommand(String value)
    {
        m_value = value;
    }

    private final String m_value;
}
