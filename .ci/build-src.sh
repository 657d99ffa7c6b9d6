#!/bin/sh
# Links each file of src/main/java into the folder given ($1), less the files that README.md lists
# under "## Left out of the build" (lines "- `path`: reason").
set -e
cd "$(dirname "$0")/.."
dest="$1"
rm -rf "$dest"
mkdir -p "$dest"
sed -n '/^## Left out of the build/,/^## /p' README.md | sed -n 's/^- `\([^`]*\)`.*/\1/p' > "$dest.excluded"
find src/main/java -type f | sort | grep -vxF -f "$dest.excluded" | while read -r f; do
  rel=${f#src/main/java/}
  mkdir -p "$dest/$(dirname "$rel")"
  ln -s "$PWD/$f" "$dest/$rel"
done
