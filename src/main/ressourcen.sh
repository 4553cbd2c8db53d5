#!/usr/bin/env bash
# Links res/ with Debian's aapt2 against framework-res.apk, makes assets/demo.sqlite from src/main/sql,
# and checks that the linked ids equal the committed R.java (which stays as it is).
set -euo pipefail
cd "$(dirname "$0")/../.."
ziel=$1; framework=$2
mkdir -p "$ziel/res" "$ziel/assets"
[ -d src/main/assets ] && cp -r src/main/assets/. "$ziel/assets/"
rm -f "$ziel/assets/demo.sqlite"
cat src/main/sql/schema.sql src/main/sql/demo.sql | sqlite3 "$ziel/assets/demo.sqlite"
aapt2 compile --dir src/main/res -o "$ziel/res/compiled.zip"
rm -rf "$ziel/res/gen"
aapt2 link -o "$ziel/res/res.apk" -I "$framework" --manifest src/main/AndroidManifest.xml \
    --java "$ziel/res/gen" --warn-manifest-validation -A "$ziel/assets" "$ziel/res/compiled.zip"
ids() { tr -d ' \t' < "$1" | sed -n 's/^publicstaticfinalint\([A-Za-z_0-9]*\)=\(0x[0-9a-f]*\);$/\1 \2/p' | sort; }
if ! diff <(ids "$ziel/res/gen/com/calviren/mexxgo/R.java") <(ids src/main/java/com/calviren/mexxgo/R.java); then
    echo "aapt2 gives other ids than R.java" >&2; exit 1
fi
