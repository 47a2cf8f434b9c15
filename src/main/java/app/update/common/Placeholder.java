package app.update.common;

public class Placeholder {}
