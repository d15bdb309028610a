#!/bin/bash
# Stand-in for the macOS installer script of the Friends launcher update archive: it installs nothing,
# it only records beside itself that the launcher's update script unpacked and ran it.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
echo "$(date -u '+%Y-%m-%dT%H:%M:%SZ') stand-in installer ran" >> "$here/installed.log"
echo "Friends launcher stand-in installer ran: $here/installed.log"
