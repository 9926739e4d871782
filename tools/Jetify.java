import com.android.tools.build.jetifier.core.config.ConfigParser; import com.android.tools.build.jetifier.processor.*;
import java.io.File; import java.util.*;
/** java -cp JETIFIER_CP tools/Jetify.java IN.jar OUT.jar [IN OUT]...: rewrites android.support.* to androidx.* */
public class Jetify { public static void main(String[] a) {
  Set<FileMapping> files = new LinkedHashSet<>();
  for (int i = 0; i + 1 < a.length; i += 2) files.add(new FileMapping(new File(a[i]), new File(a[i + 1])));
  // config, reversedMode, rewritingSupportLib, useFallbackIfTypeIsMissing, allowAmbiguousPackages, stripSignatures, dataBinding
  Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null).transform2(files, true, false);
}}
