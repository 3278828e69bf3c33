package com.briberia.densite.commons;

/**
 * The module of the tests' card plug-ins. Its class file is copied into each card so that the
 * card's own class loader defines it.
 */
public class CardModule
{
}
