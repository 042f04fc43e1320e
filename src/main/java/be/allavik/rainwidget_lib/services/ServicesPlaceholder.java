package be.allavik.rainwidget_lib.services;

// Empty placeholder class
public final class ServicesPlaceholder
{
}
