#!/usr/bin/env bash
# Starts the app as Android would, with Robolectric as its host and the replacement server behind it.
#   bash scripts/start.sh                                  splash, then the main screen
#   bash scripts/start.sh <Activity|Fragment class> [key=value ...] [action ...]
#   bash scripts/start.sh com.sellarel.mcloud.background.MMeasureService [device ...] [message ...]
#   bash scripts/start.sh <com.dravanex scale service class> [type=.. mac=..] [action ...]   (ScaleServiceHost)
# Arguments -Dname=value set system properties in the app's JVM (the stand-ins' settings).
# Actions: type:<id>=<text> (text sms:<mobile> = the code the server sent), click:<id or text>,
# longclick:<id or text>, scroll:<id or text>, ime:<id> (keyboard action key), event:<code>[/<sub>][=<data>],
# wait:<ms>, back. PNGs of each screen go to target/screens/.
set -e
cd "$(dirname "$0")/.."
rm -rf target/screens
props=() args=()
for arg in "$@"; do case $arg in -D*) props+=("$arg") ;; *) args+=("$arg") ;; esac; done
host=AppHost
case ${args[0]:-} in
  com.sellarel.mcloud.background.MMeasureService) host=MeasureServiceHost ;;
  com.dravanex.*) host=ScaleServiceHost ;;
esac
mvn -q test -Dtest=$host -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false "${props[@]}" -Dhost.args="${args[*]}"
