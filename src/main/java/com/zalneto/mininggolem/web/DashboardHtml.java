/*
 * Supplies one fixed HTML page whose embedded script does all the work in the browser. On load and
 * then on a timer, the script fetches the job list, empties the table body and builds one row per
 * job with five cells. Cells are filled through textContent, so job fields show as plain text
 * rather than being parsed as markup. A non-OK HTTP reply or a thrown fetch or JSON error only
 * rewrites the meta line, so the previous rows stay on screen.
 */
package com.zalneto.mininggolem.web;

/**
 * Single-file HTML template for the read-only dashboard. Vanilla JS,
 * no framework. The page's Content-Security-Policy meta tag blocks any
 * outside asset loads.
 *
 * <p>The page polls {@code /dashboard/{token}/jobs.json} every 3s and
 * renders a minimal table. The token is taken from the URL path on the
 * client, so the HTML is the same for every token.
 */
public final class DashboardHtml {

    /**
     * The private constructor means no instance can be created; callers use the static members.
     */
    private DashboardHtml() {}

    /**
     * Nothing is substituted per request, so one string serves every token, and any token-specific
     * behaviour happens in the browser.
     */
    public static String render() {
        return TEMPLATE;
    }

    /**
     * The first cell's border class is chosen by status: a status starting with the pause symbol
     * gives paused, otherwise a worker count above zero gives active, else idle. The token is the
     * last non-empty path segment, so both /dashboard/abc/ and /dashboard/abc yield abc. Dimension
     * text loses its minecraft: prefix (minecraft:the_nether shows the_nether), and a missing
     * dimension shows overworld. Counters for traderoller jobs show rolls and books; other jobs
     * show totalBlocksMined only above zero, for example 12 caught for fishing, 12 harvested for
     * farming and 12 blocks otherwise.
     */
    public static final String TEMPLATE = """
            <!DOCTYPE html>
            <html lang="en">
            <head>
            <meta charset="UTF-8">
            <meta name="viewport" content="width=device-width, initial-scale=1.0">
            <meta http-equiv="Content-Security-Policy"
                  content="default-src 'self'; style-src 'unsafe-inline'; script-src 'unsafe-inline'">
            <title>Mining Golem — Dashboard</title>
            <style>
              body {
                font-family: 'Cascadia Code', 'Fira Code', Consolas, monospace;
                background: #1a1a2e;
                color: #e0e0e0;
                padding: 20px;
                line-height: 1.55;
              }
              h1 {
                color: #7ec8e3;
                font-size: 1.1rem;
                margin-bottom: 8px;
              }
              .meta { color: #6e7681; font-size: 0.85rem; margin-bottom: 20px; }
              table { border-collapse: collapse; width: 100%; }
              th, td {
                text-align: left;
                padding: 8px 12px;
                border-bottom: 1px solid #30363d;
                vertical-align: top;
              }
              th { color: #7ec8e3; font-weight: 600; }
              tr:hover td { background: #0d0d1a; }
              td.paused { border-left: 3px solid #f5a623; }
              td.active { border-left: 3px solid #2ea043; }
              td.idle   { border-left: 3px solid #6e7681; }
              .empty { color: #6e7681; margin: 40px 0; text-align: center; }
            </style>
            </head>
            <body>
            <h1>&#9925; Mining Golem — Dashboard</h1>
            <div class="meta" id="meta">connecting…</div>
            <table id="jobsTable">
              <thead>
                <tr>
                  <th>Task</th>
                  <th>Dimension</th>
                  <th>Workers</th>
                  <th>Status</th>
                  <th>Counters</th>
                </tr>
              </thead>
              <tbody id="jobsBody"></tbody>
            </table>
            <div id="empty" class="empty" style="display:none">
              No jobs imprinted on this wand. Commit a job in-game to see it appear here.
            </div>

            <script>
              const TOKEN = location.pathname.split('/').filter(Boolean).pop();
              const JOBS_URL = '/dashboard/' + TOKEN + '/jobs.json';

              function statusClass(job) {
                if (job.status && job.status.indexOf('⏸') === 0) return 'paused';
                if ((job.workers || 0) > 0) return 'active';
                return 'idle';
              }

              function counters(job) {
                const bits = [];
                if (job.type === 'traderoller') {
                  bits.push((job.tradeRolls || 0) + ' rolls');
                  bits.push((job.tradeBooksBought || 0) + ' books');
                } else if (job.totalBlocksMined && job.totalBlocksMined > 0) {
                  const label = (job.type === 'fishing') ? 'caught'
                              : (job.type === 'farming') ? 'harvested'
                              : 'blocks';
                  bits.push(job.totalBlocksMined + ' ' + label);
                }
                return bits.join(' · ');
              }

              function addCell(tr, text, cls) {
                const td = document.createElement('td');
                if (cls) td.className = cls;
                td.textContent = text;
                tr.appendChild(td);
              }

              async function refresh() {
                try {
                  const res = await fetch(JOBS_URL);
                  if (!res.ok) {
                    document.getElementById('meta').textContent = 'error HTTP ' + res.status;
                    return;
                  }
                  const data = await res.json();
                  const tbody = document.getElementById('jobsBody');
                  while (tbody.firstChild) tbody.removeChild(tbody.firstChild);

                  const jobs = data.jobs || [];
                  document.getElementById('empty').style.display = jobs.length ? 'none' : '';

                  jobs.forEach(function(job) {
                    const tr = document.createElement('tr');
                    const firstClass = statusClass(job);
                    addCell(tr, job.type || '?', firstClass);
                    addCell(tr, (job.dimension || 'overworld').replace('minecraft:', ''));
                    addCell(tr, String(job.workers || 0));
                    addCell(tr, job.status || '(idle)');
                    addCell(tr, counters(job));
                    tbody.appendChild(tr);
                  });

                  const now = new Date();
                  document.getElementById('meta').textContent =
                      'live · ' + jobs.length + ' job(s) · updated ' + now.toLocaleTimeString();
                } catch (e) {
                  document.getElementById('meta').textContent = 'network error: ' + e.message;
                }
              }

              refresh();
              setInterval(refresh, 3000);
            </script>
            </body>
            </html>
            """;
}
