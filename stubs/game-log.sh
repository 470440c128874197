#!/usr/bin/env bash
# Stand-in for the game, which writes the combat log during a fight; the game itself is not rebuilt.
# It appends each event line it reads (the twelve fields after the time stamp, see LogEntry) to
# the log file it is given, stamped with the current local time as the game stamps it, one line
# at a time with a short pause.
# Usage: stubs/game-log.sh LOG_FILE < EVENTS
set -eu
while IFS= read -r event; do
	printf '%s::%s\n' "$(date +%y:%m:%d:%H:%M:%S.%1N)" "$event" >> "$1"
	sleep 0.5
done
