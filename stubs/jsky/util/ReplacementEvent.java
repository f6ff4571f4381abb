package jsky.util;

/**
 * Stand-in for the jsky utility library's event that tells of an object replaced by another.
 * Nothing in this program replaces objects, so none is sent.
 */
public class ReplacementEvent
{
}
