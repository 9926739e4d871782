#!/usr/bin/env bash
# Before mvn, and after dependency changes (args go to each mvn call): for every AAR of the graph (type aar or POM
# packaging aar) put <artifactId>-<version>.jar = classes.jar + libs/*.jar (jetified if it uses android.support.*) beside the .aar
set -euo pipefail
cd "$(dirname "$0")/.."; W=target/aar-prep; mkdir -p "$W"; mvn=(mvn -B -q "$@")
"${mvn[@]}" org.apache.maven.plugins:maven-help-plugin:3.5.1:evaluate -Dexpression=settings.localRepository -Doutput="$W/repo.txt"
"${mvn[@]}" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree -DoutputFile="$W/tree.txt"
REPO=$(cat "$W/repo.txt"); need=()
while IFS=: read -r g a t f4 f5 f6; do                         # g:a:type[:classifier]:version:scope
  [ -n "${f5:-}" ] || continue; if [ -n "${f6:-}" ]; then c=$f4 v=$f5; else c= v=$f4; fi
  d="$REPO/${g//.//}/$a/$v"
  [ -f "$d/$a-$v.pom" ] || echo "aar-prep: WARNING: no POM for $g:$a:$v (not served?): pin another version"
  [ -f "$d/$a-$v${c:+-$c}.jar" ] && continue
  if [ "$t" = aar ] || grep -qs '<packaging>aar</packaging>' "$d/$a-$v.pom"; then need+=("$g:$a:$v:$c"); fi
done < <(sed -E 's/^[|+\\ -]*//' "$W/tree.txt" | sort -u)
[ ${#need[@]} -gt 0 ] || { echo "aar-prep: all AAR jars present"; exit 0; }
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aar-prep</artifactId><version>1</version><dependencies>'
  echo '<dependency><groupId>com.android.tools.build.jetifier</groupId><artifactId>jetifier-processor</artifactId><version>1.0.0-beta10</version></dependency>'
  for n in "${need[@]}"; do IFS=: read -r g a v c <<< "$n"; echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version>${c:+<classifier>$c</classifier>}<type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"; done
  echo '</dependencies></project>'; } > "$W/pom.xml"
# aar handler off (empty maven.ext.class.path): fetches the .aar files and Jetifier
"${mvn[@]}" -f "$W/pom.xml" -Dmaven.ext.class.path= org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath -Dmdep.outputFile=jetifier.cp
jetify=()
for n in "${need[@]}"; do IFS=: read -r g a v c <<< "$n"
  base="$a-$v${c:+-$c}"; d="$REPO/${g//.//}/$a/$v"; x="$W/x/$base"; rm -rf "$x"; mkdir -p "$x/m"
  unzip -qo "$d/$base.aar" classes.jar 'libs/*.jar' -d "$x" 2>/dev/null || true   # exit 11: no libs/
  for j in "$x"/classes.jar "$x"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$x/m"; fi; done
  rm -f "$x/m/META-INF/MANIFEST.MF"; (cd "$x/m" && jar cf ../shim.jar .); echo "aar-prep: $g:$a:$v"
  if grep -rlqs 'android/support/' "$x/m" --include='*.class'; then jetify+=("$x/shim.jar" "$d/$base.jar"); else cp "$x/shim.jar" "$d/$base.jar"; fi
done
if [ ${#jetify[@]} -gt 0 ]; then java -cp "$(cat "$W/jetifier.cp")" tools/Jetify.java "${jetify[@]}"; fi
