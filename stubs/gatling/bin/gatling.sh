#!/usr/bin/env bash
# Stand-in for a Gatling installation: hands its arguments to Gatling's report renderer from Maven
# Central (io.gatling:gatling-app and io.gatling.highcharts:gatling-charts-highcharts 3.4.2, a
# Scala 2.12 program, so it runs in its own JVM).
#
# On first use the jars are copied with Maven (../pom.xml) into $GATLING_HOME/lib/.
# `gatling.sh -ro <dir>` renders the report of <dir>/simulation.log into <dir> itself; <dir> may
# be relative (to the current directory) or absolute. Other arguments go to Gatling unchanged.
# JAVA_OPTS, if set, is passed to java.
set -euo pipefail

if [ -z "${GATLING_HOME:-}" ]; then
  GATLING_HOME="$(cd "$(dirname "$0")/.." && pwd)"
else
  GATLING_HOME="$(cd "$GATLING_HOME" && pwd)"
fi
export GATLING_HOME
LIB="$GATLING_HOME/lib"

if ! ls "$LIB"/gatling-app-*.jar >/dev/null 2>&1; then
  echo "Fetching Gatling's report renderer from Maven Central into $LIB (first use only)..." >&2
  TMP_LIB="$LIB.tmp.$$"
  rm -rf "$TMP_LIB"
  mvn -q -B -f "$GATLING_HOME/pom.xml" dependency:copy-dependencies -DoutputDirectory="$TMP_LIB" >&2
  # Another run may have filled lib/ meanwhile; keep whichever came first.
  if ls "$LIB"/gatling-app-*.jar >/dev/null 2>&1; then
    rm -rf "$TMP_LIB"
  else
    rm -rf "$LIB"
    mv "$TMP_LIB" "$LIB"
  fi
fi

# Gatling resolves the -ro name inside its results folder, so a path is split into the
# results folder (-rf, absolute) and the directory name (-ro).
ARGS=()
while [ $# -gt 0 ]; do
  case "$1" in
    -ro|--reports-only)
      if [ $# -lt 2 ]; then
        echo "gatling.sh: $1 needs a directory" >&2
        exit 1
      fi
      if [ ! -d "$2" ]; then
        echo "gatling.sh: no such directory: $2" >&2
        exit 1
      fi
      DIR="$(cd "$2" && pwd)"
      ARGS+=(-rf "$(dirname "$DIR")" -ro "$(basename "$DIR")")
      shift 2
      ;;
    *)
      ARGS+=("$1")
      shift
      ;;
  esac
done

# conf/ comes first so that its logback.xml is the one Gatling's logging picks up.
# JAVA_OPTS is split on spaces on purpose, like a list of java options.
# shellcheck disable=SC2086
exec java ${JAVA_OPTS:-} -cp "$GATLING_HOME/conf:$LIB/*" io.gatling.app.Gatling ${ARGS[@]+"${ARGS[@]}"}
