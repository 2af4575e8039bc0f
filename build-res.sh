#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): makes res raw/esp8266_stub from the npm package
# esptool-js 0.7.0, packages manifest, res and assets with Debian's aapt into target/resources.ap_
# and R.java, and puts the classes of androidx.test:monitor (an AAR) on the test class path.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/res-gen/raw $T/generated-sources/aapt $T/test-classes
if [ ! -s $T/res-gen/raw/esp8266_stub ]; then
  [ -s $T/esptool-js-0.7.0.tgz ] || (cd $T && npm pack esptool-js@0.7.0 --silent >/dev/null)
  tar xzf $T/esptool-js-0.7.0.tgz -C $T package/lib/targets/stub_flasher/esp8266.json
  # runStub's layout: entry, text address, text length, data address, data length (LE ints), text, data
  node -e '
    const j = require(process.argv[1]);
    const t = Buffer.from(j.text, "base64"), d = Buffer.from(j.data, "base64"), h = Buffer.alloc(20);
    [j.entry, j.text_start, t.length, j.data_start, d.length].forEach((v, i) => h.writeUInt32LE(v >>> 0, 4 * i));
    require("fs").writeFileSync(process.argv[2], Buffer.concat([h, t, d]));
  ' "$PWD/$T/package/lib/targets/stub_flasher/esp8266.json" $T/res-gen/raw/esp8266_stub
fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $T/res-gen \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/aapt -F $T/resources.ap_
(cd $T/test-classes && jar xf ../aar/monitor.aar classes.jar && jar xf classes.jar && rm classes.jar)
