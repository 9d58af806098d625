"""Stand-in for the Azure Document Intelligence and Content Understanding services, for tests.

It serves on 127.0.0.1 the calls that the markitdown CLI makes through the Azure SDKs: the analyze
request, the Operation-Location poll, and the Content Understanding analyzer lookup. It does no OCR
and checks no key: the Markdown it returns is the text of the document it was sent.

Usage: python3 stubs/azure_stand_in.py [PORT]   (no PORT or 0 picks a free one)
It prints "port N" once it listens, then a line for each request it serves.
"""
import base64
import json
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

operations = {}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        path = self.path.split("?")[0]
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if path.endswith("/documentintelligence/documentModels/prebuilt-layout:analyze"):
            text = base64.b64decode(json.loads(body)["base64Source"]).decode("utf-8", "replace")
            operation = {"status": "succeeded", "analyzeResult": {"modelId": "prebuilt-layout", "content": text}}
        elif "/contentunderstanding/analyzers/" in path and path.endswith(":analyzeBinary"):
            analyzer = path.rsplit("/", 1)[1].split(":")[0]
            content = {"kind": "document", "mimeType": self.headers.get("Content-Type"),
                       "markdown": body.decode("utf-8", "replace")}
            operation = {"status": "Succeeded", "result": {"analyzerId": analyzer, "contents": [content]}}
        else:
            return self.answer(404, {"error": {"code": "NotFound", "message": path}})
        operation_id = uuid.uuid4().hex
        operations[operation_id] = operation
        self.answer(202, None, {"Operation-Location": f"http://{self.headers['Host']}/operations/{operation_id}"})

    def do_GET(self):
        path = self.path.split("?")[0]
        if path.startswith("/operations/") and path[len("/operations/"):] in operations:
            return self.answer(200, operations[path[len("/operations/"):]])
        if "/contentunderstanding/analyzers/" in path:
            analyzer = path.rsplit("/", 1)[1]
            return self.answer(200, {"analyzerId": analyzer, "baseAnalyzerId": "prebuilt-document", "status": "ready"})
        self.answer(404, {"error": {"code": "NotFound", "message": path}})

    def answer(self, status, document, headers=None):
        data = json.dumps(document).encode() if document is not None else b""
        self.send_response(status)
        for name, value in (headers or {}).items():
            self.send_header(name, value)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        print(format % args, flush=True)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print("port", server.server_address[1], flush=True)
    server.serve_forever()
