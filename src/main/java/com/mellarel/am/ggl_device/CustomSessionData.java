package com.mellarel.am.ggl_device;

import java.util.Date;

/**
 * A named value: a session trait, an activity or treatment, or an animal's lifetime data.
 */
public class CustomSessionData
{
    private final String m_name;
    private String m_value;
    private Date m_updatedDate;

    public CustomSessionData(String name)
    {
        this(name, "");
    }

    public CustomSessionData(String name, String value)
    {
        m_name = name;
        setValue(value);
    }

    public String getName() { return m_name; }
    public String getValue() { return m_value; }
    /** The date the value was recorded, or null when unknown. */
    public Date getUpdatedDate() { return m_updatedDate; }

    public void setValue(String value) { m_value = value == null ? "" : value; }
}
