package com.fentenex.core.model;

import java.io.Serializable;

/**
 * Target of the team statistics reply. No caller reads a field of it yet, so it maps none.
 */
public class TeamStats implements Serializable {

    private static final long serialVersionUID = 1L;
}
