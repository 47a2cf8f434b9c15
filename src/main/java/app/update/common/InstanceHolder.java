package app.update.common;

public class InstanceHolder {

    public static InstanceHolder instance;
}
