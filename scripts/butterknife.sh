#!/usr/bin/env bash
# Compiles the *_ViewBinding classes that ButterKnife's processor generated (process-classes phase),
# leaving out those whose source the tree already holds. Argument: the android-all jar.
set -euo pipefail
cd "$(dirname "$0")/.."
gen=target/generated-sources/butterknife
[ -d "$gen" ] || exit 0
files=()
while IFS= read -r f; do
  [ -f "src/main/java/${f#$gen/}" ] || files+=("$f")
done < <(find "$gen" -name '*_ViewBinding.java')
[ ${#files[@]} -eq 0 ] && exit 0
javac -nowarn -proc:none -encoding UTF-8 -d target/classes -cp "$1:$(cat target/compile-classpath.txt):target/classes" "${files[@]}"
