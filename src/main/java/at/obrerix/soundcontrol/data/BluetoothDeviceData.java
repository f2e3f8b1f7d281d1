/*
 * Holds one device's settings (MAC address, name, custom name, controller password and maximum
 * RPM) and converts them to and from a string through the StringParcel helpers. Parse reads the
 * fields in exactly the order MakeParcel writes them, so adding or reordering a field must change
 * both methods together. Both methods replace a non-positive maxRPM with 8000.
 */
package at.obrerix.soundcontrol.data;

public class BluetoothDeviceData extends StringParcel
{
    private String macAddress;
    private String name;
    private String customName;
    private String controllerPassword;
    private int maxRPM;

    public String getMacAddress()
    {
        return macAddress;
    }

    public void setMacAddress(String macAddress)
    {
        this.macAddress = macAddress;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getCustomName()
    {
        return customName;
    }

    public void setCustomName(String customName)
    {
        this.customName = customName;
    }

    public String getControllerPassword()
    {
        return controllerPassword;
    }

    public void setControllerPassword(String controllerPassword)
    {
        this.controllerPassword = controllerPassword;
    }

    public int getMaxRPM()
    {
        return maxRPM;
    }

    public void setMaxRPM(int maxRPM)
    {
        this.maxRPM = maxRPM;
    }

    @Override
    protected void Parse(StringHolder data)
    {
        macAddress = getString(data);
        name = getString(data);
        customName = getString(data);
        controllerPassword = getString(data);
        maxRPM = getInteger(data,8000);
        // A stored value of zero or below, for example -5, becomes 8000 after reading.
        if(maxRPM<=0)
            maxRPM=8000;
    }

    @Override
    protected String MakeParcel()
    {
        StringBuilder sb = new StringBuilder();
        // This also changes the field itself, so after writing, an object whose maxRPM was set to
        // 0 reports 8000.
        if(maxRPM<=0)
            maxRPM=8000;
        sb.append(wrapString(macAddress));
        sb.append(wrapString(name));
        sb.append(wrapString(customName));
        sb.append(wrapString(controllerPassword));
        sb.append(wrapInteger(maxRPM));
        return sb.toString();
    }
}
