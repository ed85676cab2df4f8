#!/usr/bin/env python3
"""Finds the files of src/main/java and stubs/java that don't compile yet and writes them as the exclude list of
build/app/pom.xml: compiles, takes the files the errors name out, and repeats until the build compiles.
With --retry, it first empties the list, so that every file that compiles now comes back in."""
import os, re, subprocess, sys

ROOT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
POM = os.path.join(ROOT, 'build/app/pom.xml')
BEGIN, END = '<!-- BEGIN EXCLUDES -->', '<!-- END EXCLUDES -->'
ERR = re.compile(r'filtered-src/([^:\s\]]+\.(?:kt|java))')

def read():
    p = open(POM).read()
    block = p[p.index(BEGIN):p.index(END)]
    return set(re.findall(r'<exclude name="([^"]+)"/>', block))

def write(ex):
    p = open(POM).read()
    lines = ''.join(f'                    <exclude name="{e}"/>\n' for e in sorted(ex))
    p = p[:p.index(BEGIN) + len(BEGIN)] + '\n' + lines + '                    ' + p[p.index(END):]
    open(POM, 'w').write(p)

def main():
    ex = set() if '--retry' in sys.argv else read()
    while True:
        write(ex)
        r = subprocess.run(['mvn', '-B', '-o', '-q', 'compile'], cwd=ROOT, capture_output=True, text=True)
        out = r.stdout + r.stderr
        bad = {m for m in ERR.findall(out)} - ex
        print(f'{len(ex)} excluded, {len(bad)} more failing', flush=True)
        if r.returncode == 0:
            return
        if not bad:
            sys.stdout.write(out[-5000:])
            sys.exit(1)
        ex |= bad

main()
