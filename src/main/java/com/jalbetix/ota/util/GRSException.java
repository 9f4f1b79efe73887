package com.jalbetix.ota.util;

/**
 * A left/right pair error that keeps the side ("L" or "R") it is about.
 */
public class GRSException extends Exception
{
    public final String side;

    public GRSException(String side, String message)
    {
        super(message);
        // side is stored as given. It is not checked against "L" or "R".
        this.side = side;
    }
}
