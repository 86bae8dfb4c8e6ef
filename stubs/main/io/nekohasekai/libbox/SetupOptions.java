// Stand-in for the libbox engine (native, not served): the paths and settings of Libbox.setup.
package io.nekohasekai.libbox;

public class SetupOptions {
    public String basePath;
    public String workingPath;
    public String tempPath;
    public boolean fixAndroidStack;
    public long logMaxLines;
}
