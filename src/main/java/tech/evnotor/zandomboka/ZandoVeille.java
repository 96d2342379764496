package tech.evnotor.zandomboka;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Plugin « ZandoVeille », enregistré par MainActivity avant le pont Capacitor. */
@CapacitorPlugin(name = "ZandoVeille")
public class ZandoVeille extends Plugin {}
